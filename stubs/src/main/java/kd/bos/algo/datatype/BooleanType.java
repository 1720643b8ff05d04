// Stand-in for the host platform: the Boolean type of a DataSet column.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    public BooleanType() {
        super("Boolean");
    }
}
