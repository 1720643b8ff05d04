// Stand-in for the host platform: a base data field, holding the referenced entity's object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getBaseEntityId() {
        return getFieldType();
    }
}
