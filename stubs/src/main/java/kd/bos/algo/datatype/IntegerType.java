// Stand-in for the host platform: the Integer type of a DataSet column.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    public IntegerType() {
        super("Integer");
    }
}
