// Stand-in for the host platform: a grouping of a DataSet; its aggregates become SQL.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
