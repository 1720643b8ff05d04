// Stand-in for the host platform: the one in-memory H2 database of this process, built from the metadata.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class Db {
    private static Connection conn;
    private static final AtomicLong IDS = new AtomicLong(100000);

    private Db() {
    }

    /** The connection; the first call creates every table the metadata names. */
    public static synchronized Connection conn() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:ict" + System.nanoTime() + ";DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
                createTables();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return conn;
    }

    /** Drops the database; the next call to conn() builds an empty one. */
    public static synchronized void reset() {
        if (conn != null) {
            try {
                conn.createStatement().execute("SHUTDOWN");
                conn.close();
            } catch (SQLException ignored) {
                // already closed
            }
            conn = null;
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void createTables() throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String id : EntityMeta.allIds()) {
                EntityMeta meta = EntityMeta.get(id);
                if (meta.table != null) {
                    createTable(st, meta);
                }
            }
        }
    }

    private static void createTable(Statement st, EntityMeta meta) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(meta.table).append(" (");
        if (meta.parent == null) {
            sql.append(meta.textId() ? "fid VARCHAR(200) PRIMARY KEY" : "fid BIGINT PRIMARY KEY");
        } else {
            sql.append("fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT");
        }
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            if (EntityMeta.isMulti(f.getValue())) {
                st.execute("CREATE TABLE IF NOT EXISTS " + meta.multiTable(f.getKey())
                        + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
                continue;
            }
            if ("id".equals(f.getKey())) {
                continue;
            }
            sql.append(", ").append(meta.column(f.getKey())).append(' ').append(sqlType(f.getValue()));
        }
        st.execute(sql.append(')').toString());
        for (EntityMeta entry : meta.entries.values()) {
            createTable(st, entry);
        }
    }

    private static String sqlType(String type) {
        switch (type) {
            case "text": case "combo": return "VARCHAR(2000)";
            case "int": return "INT";
            case "decimal": return "DECIMAL(30,10)";
            case "date": return "TIMESTAMP";
            case "bool": return "BOOLEAN";
            default: return !EntityMeta.isSimple(type) && EntityMeta.get(type).textId() ? "VARCHAR(200)" : "BIGINT";
        }
    }

    /** A value as JDBC takes it. */
    public static Object param(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date)) {
            return v.toString();
        }
        return v;
    }

    public static PreparedStatement prepare(String sql, Collection<?> params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        int i = 1;
        for (Object p : params) {
            ps.setObject(i++, param(p));
        }
        return ps;
    }

    /** Runs a query and gives each row as column label (lower case) to value. */
    public static List<Map<String, Object>> rows(String sql, Collection<?> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> out = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    row.put(md.getColumnLabel(c).toLowerCase(), value(rs.getObject(c)));
                }
                out.add(row);
            }
            return out;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage() + " in: " + sql, ex);
        }
    }

    public static int execute(String sql, Collection<?> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage() + " in: " + sql, ex);
        }
    }

    /** A JDBC value as the host gives it: dates as java.util.Date. */
    public static Object value(Object v) {
        if (v instanceof java.sql.Timestamp) {
            return new Date(((java.sql.Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        return v;
    }
}
