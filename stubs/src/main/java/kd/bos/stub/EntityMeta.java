// Stand-in for the host platform: the metadata of one entity or form, read from metadata/<id>.json on the classpath.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMeta {
    private static final Map<String, EntityMeta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    /** The table, or null for a form without storage. */
    public final String table;
    /** Field name to type: text, long, int, decimal, date, bool, an entity id, or [entity]. */
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();
    /** The entity that holds this one as an entry, or null. */
    public final EntityMeta parent;
    public final JSONObject json;

    private EntityMeta(String id, JSONObject json, EntityMeta parent) {
        this.id = id;
        this.json = json;
        this.parent = parent;
        this.table = json.getString("table");
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            f.forEach((k, v) -> fields.put(k, String.valueOf(v)));
        }
        JSONObject e = json.getJSONObject("entries");
        if (e != null) {
            e.forEach((k, v) -> entries.put(k, new EntityMeta(k, (JSONObject) v, this)));
        }
    }

    /** The metadata of an entity or form, or null when there is none. */
    public static EntityMeta find(String id) {
        if (id == null) {
            return null;
        }
        EntityMeta meta = CACHE.get(id);
        if (meta == null) {
            try (InputStream in = EntityMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in == null) {
                    return null;
                }
                meta = new EntityMeta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), null);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            CACHE.put(id, meta);
        }
        return meta;
    }

    public static EntityMeta get(String id) {
        EntityMeta meta = find(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return meta;
    }

    /** Ids of every metadata file on the classpath. */
    public static List<String> allIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> dirs = EntityMeta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection con = (JarURLConnection) url.openConnection();
                    for (Enumeration<JarEntry> en = con.getJarFile().entries(); en.hasMoreElements(); ) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            ids.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    try (var s = Files.list(Paths.get(url.toURI()))) {
                        s.map(Path::getFileName).map(Path::toString).filter(n -> n.endsWith(".json"))
                                .forEach(n -> ids.add(n.substring(0, n.length() - 5)));
                    }
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return ids;
    }

    public boolean isBaseRef(String type) {
        return type != null && !isSimple(type) && !type.startsWith("[");
    }

    public static boolean isSimple(String type) {
        switch (type) {
            case "text": case "long": case "int": case "decimal": case "date": case "bool": case "combo":
                return true;
            default:
                return false;
        }
    }

    public static boolean isMulti(String type) {
        return type != null && type.startsWith("[");
    }

    public static String refOf(String type) {
        return isMulti(type) ? type.substring(1, type.length() - 1) : type;
    }

    /** Whether the entity's id is a text, such as an entity number, rather than a long. */
    public boolean textId() {
        return "text".equals(fields.get("id"));
    }

    /** The column of a field: f<name>, or f<name>id for base data. */
    public String column(String field) {
        if ("id".equals(field)) {
            return parent == null ? "fid" : "fentryid";
        }
        if ("seq".equals(field) && parent != null) {
            return "fseq";
        }
        String type = fields.get(field);
        return isBaseRef(type) ? "f" + field + "id" : "f" + field;
    }

    /** The table of a multi base data field. */
    public String multiTable(String field) {
        return table + "_" + field;
    }

    /** The entity's own table's root entity. */
    public EntityMeta root() {
        return parent == null ? this : parent.root();
    }
}
