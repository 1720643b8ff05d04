// Stand-in for the host platform: a data set, here a SQL query on the H2 database run when it is iterated.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();

    RowMeta getRowMeta();

    DataSet copy();

    DataSet select(String... fields);

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    DataSet union(DataSet other);

    DataSet distinct();

    DataSet orderBy(String[] fields);

    DataSet top(int n);
}
