// Stand-in for the host platform: copies a data entity with its entries and multi base data rows.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A copy of the object; collections are copied row by row, base data references are shared. */
    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(e.getKey()))
                    && (!onlyDbProperty || source.getDataEntityType().findProperty(e.getKey()) != null)) {
                copy.values().put(e.getKey(), e.getValue());
            }
        }
        return copy;
    }
}
