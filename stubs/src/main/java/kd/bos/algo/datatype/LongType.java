// Stand-in for the host platform: the Long type of a DataSet column.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    public LongType() {
        super("Long");
    }
}
