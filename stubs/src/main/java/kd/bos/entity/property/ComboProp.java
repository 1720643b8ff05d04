// Stand-in for the host platform: a field of type text.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name, String fieldType) {
        super(name, fieldType);
    }
}
