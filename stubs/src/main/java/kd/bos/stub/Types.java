// Stand-in for the host platform: entity types made from metadata, cached per id.
package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Types {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private Types() {
    }

    public static MainEntityType of(String entityId) {
        return CACHE.computeIfAbsent(entityId, id -> {
            MainEntityType t = new MainEntityType(id);
            fill(t, EntityMeta.get(id));
            return t;
        });
    }

    private static void fill(DynamicObjectType t, EntityMeta meta) {
        t.setMeta(meta);
        t.addProperty(new DynamicProperty("id", meta.textId() ? "text" : "long"));
        if (meta.parent != null) {
            t.addProperty(new DynamicProperty("seq", "int"));
        }
        JSONObject names = meta.json.getJSONObject("names");
        meta.fields.forEach((name, type) -> {
            if (!"id".equals(name) && !("seq".equals(name) && meta.parent != null)) {
                DynamicProperty p = property(name, type);
                if (names != null && names.containsKey(name)) {
                    p.setDisplayName(new LocaleString(names.getString(name)));
                }
                t.addProperty(p);
            }
        });
        meta.entries.forEach((name, entry) -> {
            DynamicObjectType item = new DynamicObjectType(name);
            fill(item, entry);
            t.addProperty(new EntryProp(name, item));
        });
    }

    public static DynamicProperty property(String name, String type) {
        if (EntityMeta.isMulti(type)) {
            DynamicObjectType item = new DynamicObjectType(name);
            item.addProperty(new DynamicProperty("id", "long"));
            item.addProperty(new BasedataProp("fbasedataid", EntityMeta.refOf(type)));
            return new MulBasedataProp(name, type, item);
        }
        if ("combo".equals(type)) {
            return new ComboProp(name, type);
        }
        if ("int".equals(type)) {
            return new IntegerProp(name, type);
        }
        if (!EntityMeta.isSimple(type)) {
            return new BasedataProp(name, type);
        }
        return new DynamicProperty(name, type);
    }
}
