// Stand-in for the host platform: a data entity, its values held by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;
    /** Loads the values of a base data reference on first use. */
    private Supplier<DynamicObject> loader;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                Object def = defaultValue((DynamicProperty) p);
                if (def != null) {
                    values.put(p.getName(), def);
                }
            }
        }
    }

    /** A reference to a stored object, loaded when a value other than its id is read. */
    public DynamicObject(DynamicObjectType type, Object pk, Supplier<DynamicObject> loader) {
        this.type = type;
        this.values.put("id", pk);
        this.loader = loader;
        this.state.setFromDatabase(true);
    }

    private Object defaultValue(DynamicProperty p) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), this);
        }
        switch (p.getFieldType()) {
            case "text": case "combo": return "";
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "bool": return Boolean.FALSE;
            default: return null;
        }
    }

    private void ensureLoaded() {
        if (loader != null) {
            Supplier<DynamicObject> l = loader;
            loader = null;
            DynamicObject full = l.get();
            if (full != null) {
                full.values.forEach(values::putIfAbsent);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String name) {
        ensureLoaded();
        return values.containsKey(name) || (type != null && type.findProperty(name) != null);
    }

    public Object get(String name) {
        if (!"id".equals(name)) {
            ensureLoaded();
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop != null) {
            Object def = defaultValue(prop);
            if (def != null) {
                values.put(name, def);
            }
            return def;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        throw new IllegalArgumentException("no property " + name + " in " + (type == null ? "?" : type.getName()));
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        ensureLoaded();
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null && name.endsWith("_id") && type != null
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        values.put(name, prop == null ? value : convert(prop, value));
    }

    private Object convert(DynamicProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            return Store.ref(((BasedataProp) prop).getBaseEntityId(), value);
        }
        if (prop instanceof MulBasedataProp) {
            MulBasedataProp mp = (MulBasedataProp) prop;
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(mp.getItemType(), this);
            if (value instanceof Collection) {
                for (Object v : (Collection<?>) value) {
                    if (v instanceof DynamicObject && ((DynamicObject) v).getDataEntityType() == mp.getItemType()) {
                        rows.add((DynamicObject) v);
                    } else {
                        rows.addNew().set("fbasedataid", v);
                    }
                }
            } else if (value instanceof Object[]) {
                for (Object v : (Object[]) value) {
                    rows.addNew().set("fbasedataid", v);
                }
            }
            return rows;
        }
        if (prop instanceof EntryProp || value == null) {
            return value;
        }
        switch (prop.getFieldType()) {
            case "text": case "combo": return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case "long": return toLong(value);
            case "int": return (int) toLong(value);
            case "decimal": return toDecimal(value);
            case "bool": return toBool(value);
            case "date": return toDate(value);
            default: return value;
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : toDecimal(v);
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** A date, or a text such as 2024-01-31 or 2024-01-31 08:00:00 read as one. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException("not a date: " + s, ex);
        }
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The values set so far, by property name (the stand-in's own use). */
    public Map<String, Object> values() {
        ensureLoaded();
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
