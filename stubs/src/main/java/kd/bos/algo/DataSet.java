// Stand-in for the host platform: a data set, here a SQL query on the H2 database run when it is iterated.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
