// Stand-in for the host platform: the String type of a DataSet column.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    public StringType() {
        super("String");
    }
}
