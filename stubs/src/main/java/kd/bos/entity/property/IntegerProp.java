// Stand-in for the host platform: a field of type int.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, String fieldType) {
        super(name, fieldType);
    }
}
