// Stand-in for the host platform: loads, saves and deletes entities in the H2 database, and runs entity queries.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {
    private Store() {
    }

    /** A base data value: null for none, else a reference to the stored object, loaded on first use. */
    public static DynamicObject ref(String entity, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            if (d.getDataEntityType() != null && entity.equals(d.getDataEntityType().getName())) {
                return d;
            }
            value = d.getPkValue();
        }
        if (EntityMeta.get(entity).textId()) {
            String key = value == null ? "" : value.toString().trim();
            return key.isEmpty() ? null : new DynamicObject(Types.of(entity), key, () -> loadOne(entity, key));
        }
        if (value == null || value.toString().trim().isEmpty() || DynamicObject.toLong(value) == 0L) {
            return null;
        }
        long id = DynamicObject.toLong(value);
        return new DynamicObject(Types.of(entity), id, () -> loadOne(entity, id));
    }

    public static DynamicObject loadOne(String entity, Object id) {
        EntityMeta meta = EntityMeta.get(entity);
        List<Map<String, Object>> rows = Db.rows("SELECT * FROM " + meta.table + " WHERE fid = ?",
                Collections.singletonList(meta.textId() ? id.toString() : DynamicObject.toLong(id)));
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject o = new DynamicObject(Types.of(entity));
        fill(o, meta, rows.get(0));
        return o;
    }

    private static void fill(DynamicObject o, EntityMeta meta, Map<String, Object> row) {
        Map<String, Object> r = new LinkedHashMap<>();
        row.forEach((k, v) -> r.put(k.toLowerCase(), v));
        String key = meta.parent == null ? "fid" : "fentryid";
        long pk = meta.textId() ? 0L : DynamicObject.toLong(r.get(key));
        o.set("id", meta.textId() ? r.get(key) : pk);
        if (meta.parent != null) {
            o.set("seq", r.get("fseq"));
        }
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            String name = f.getKey();
            if ("id".equals(name)) {
                continue;
            }
            if (EntityMeta.isMulti(f.getValue())) {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> m : Db.rows("SELECT fbasedataid FROM " + meta.multiTable(name)
                        + " WHERE fid = ? ORDER BY fpkid", Collections.singletonList(pk))) {
                    ids.add(m.values().iterator().next());
                }
                o.set(name, ids);
            } else {
                o.set(name, r.get(meta.column(name).toLowerCase()));
            }
        }
        for (EntityMeta entry : meta.entries.values()) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(entry.id);
            rows.clear();
            for (Map<String, Object> er : Db.rows("SELECT * FROM " + entry.table + " WHERE fid = ? ORDER BY fseq, fentryid",
                    Collections.singletonList(pk))) {
                fill(rows.addNew(), entry, er);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Sql sql = new Sql(entity);
        String text = sql.ids(filters, orderBy, top);
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Db.rows(text, sql.params())) {
            ids.add(row.values().iterator().next());
        }
        return ids;
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids(entity, filters, orderBy, top)) {
            out.add(loadOne(entity, id));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** An entity query: one flat row per match, its values under the select list's labels. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Sql sql = new Sql(entity);
        String text = sql.select(fields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String label : sql.labels) {
            type.addProperty(new DynamicProperty(label, "query"));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : Db.rows(text, sql.params())) {
            DynamicObject o = new DynamicObject(type);
            int i = 0;
            for (Object v : row.values()) {
                o.set(sql.labels.get(i++), v);
            }
            out.add(o);
        }
        return out;
    }

    public static void save(DynamicObject o) {
        EntityMeta meta = o.getDataEntityType().getMeta();
        write(o, meta, 0L);
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void write(DynamicObject o, EntityMeta meta, long parentId) {
        String key = meta.parent == null ? "fid" : "fentryid";
        long pk = meta.textId() ? 0L : DynamicObject.toLong(o.getPkValue());
        if (pk == 0L && !meta.textId()) {
            pk = Db.newId();
            o.set("id", pk);
        }
        // As the host does, a new base-data object gets its own id as master id.
        if (meta.fields.containsKey("masterid") && !o.getDataEntityState().getFromDatabase() && o.getLong("masterid") == 0L) {
            o.set("masterid", pk);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(key);
        vals.add(meta.textId() ? o.getPkValue() : pk);
        if (meta.parent != null) {
            cols.add("fid");
            vals.add(parentId);
            cols.add("fseq");
            vals.add(o.getInt("seq"));
        }
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            String name = f.getKey();
            if ("id".equals(name) || ("seq".equals(name) && meta.parent != null)) {
                continue;
            }
            Object v = o.get(name);
            if (EntityMeta.isMulti(f.getValue())) {
                Db.execute("DELETE FROM " + meta.multiTable(name) + " WHERE fid = ?", Collections.singletonList(pk));
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Object ref = row.get("fbasedataid");
                    if (ref != null) {
                        Db.execute("INSERT INTO " + meta.multiTable(name) + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                                List.of(Db.newId(), pk, DynamicObject.toLong(ref)));
                    }
                }
                continue;
            }
            cols.add(meta.column(name));
            vals.add(column(f.getValue(), v, meta));
        }
        Db.execute("MERGE INTO " + meta.table + " (" + String.join(", ", cols) + ") KEY (" + key + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals);
        for (EntityMeta entry : meta.entries.values()) {
            deleteEntry(entry, pk);
            int seq = 0;
            for (DynamicObject row : o.getDynamicObjectCollection(entry.id)) {
                if (row.getInt("seq") == 0) {
                    row.set("seq", ++seq);
                } else {
                    seq = row.getInt("seq");
                }
                write(row, entry, pk);
            }
        }
    }

    private static Object column(String type, Object v, EntityMeta meta) {
        if (meta.isBaseRef(type) && EntityMeta.get(type).textId()) {
            return v == null ? null : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v.toString();
        }
        if (meta.isBaseRef(type)) {
            return v == null ? 0L : DynamicObject.toLong(v);
        }
        switch (type) {
            case "decimal": return v == null ? BigDecimal.ZERO : DynamicObject.toDecimal(v);
            case "long": return DynamicObject.toLong(v);
            case "int": return (int) DynamicObject.toLong(v);
            case "bool": return DynamicObject.toBool(v);
            case "date": return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
            default: return v == null ? null : v.toString();
        }
    }

    private static void deleteEntry(EntityMeta entry, long parentId) {
        for (String f : entry.fields.keySet()) {
            if (EntityMeta.isMulti(entry.fields.get(f))) {
                Db.execute("DELETE FROM " + entry.multiTable(f) + " WHERE fid IN (SELECT fentryid FROM " + entry.table
                        + " WHERE fid = ?)", Collections.singletonList(parentId));
            }
        }
        Db.execute("DELETE FROM " + entry.table + " WHERE fid = ?", Collections.singletonList(parentId));
    }

    /** Deletes the stored objects with these ids, with their entries; gives how many were deleted. */
    public static int delete(String entity, List<Object> ids) {
        EntityMeta meta = EntityMeta.get(entity);
        int n = 0;
        for (Object id : ids) {
            long pk = DynamicObject.toLong(id);
            for (EntityMeta entry : meta.entries.values()) {
                deleteEntry(entry, pk);
            }
            for (String f : meta.fields.keySet()) {
                if (EntityMeta.isMulti(meta.fields.get(f))) {
                    Db.execute("DELETE FROM " + meta.multiTable(f) + " WHERE fid = ?", Collections.singletonList(pk));
                }
            }
            n += Db.execute("DELETE FROM " + meta.table + " WHERE fid = ?", Collections.singletonList(pk));
        }
        return n;
    }
}
