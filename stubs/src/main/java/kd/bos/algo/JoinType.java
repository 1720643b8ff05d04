// Stand-in for the host platform: the kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER("INNER JOIN"), LEFT("LEFT JOIN");

    public final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }
}
