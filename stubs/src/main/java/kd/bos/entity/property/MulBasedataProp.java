// Stand-in for the host platform: a multi base data field, a collection of rows with fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String fieldType, DynamicObjectType itemType) {
        super(name, fieldType);
        this.itemType = itemType;
    }

    public String getBaseEntityId() {
        return getFieldType().substring(1, getFieldType().length() - 1);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
