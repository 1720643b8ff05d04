// Stand-in for the host platform: raw SQL and id generation on the one H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.stub.Db;
import kd.bos.stub.SqlDataSet;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Db.prepare(trim(sql), params == null ? Arrays.asList() : Arrays.asList(params));
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage() + " in: " + sql, ex);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new SqlDataSet(trim(sql), params == null ? Arrays.asList() : Arrays.asList(params));
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Db.execute(trim(sql), params == null ? Arrays.asList() : Arrays.asList(params));
    }

    public static long genLongId(String table) {
        return Db.newId();
    }

    public static String genStringId(String table) {
        return String.valueOf(Db.newId());
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(table);
        }
        return ids;
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Db.newId();
        }
        return ids;
    }

    /** A trailing semicolon, which the given SQL sometimes has, is not part of a JDBC statement. */
    private static String trim(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }
}
