// Stand-in for the host platform: the values of a report's filter panel when a query runs.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;

public class FilterInfo {
    /** Field key to value: base data as its object, multi base data as the chosen objects; unset fields are absent. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The filter of a panel's data: every field with a value. */
    public FilterInfo(DynamicObject panel) {
        panel.getDataEntityType().getProperties().forEach(p -> {
            if (p instanceof EntryProp) {
                return;
            }
            Object v = panel.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection chosen = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    chosen.add(row.getDynamicObject("fbasedataid"));
                }
                v = chosen.isEmpty() ? null : chosen;
            }
            if (v != null && !"".equals(v) && !"id".equals(p.getName())) {
                values.put(p.getName(), v);
            }
        });
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public boolean getBoolean(String key) {
        return DynamicObject.toBool(values.get(key));
    }

    public long getLong(String key) {
        return DynamicObject.toLong(values.get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    public Map<String, Object> values() {
        return values;
    }
}
