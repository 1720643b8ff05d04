// Stand-in for the host platform: the event a bill plug-in hears before one imported row is saved.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    /** The row as imported: a field's value, or for base data a map such as {number, name}; changes are saved. */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
