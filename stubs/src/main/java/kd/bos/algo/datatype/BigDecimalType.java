// Stand-in for the host platform: the BigDecimal type of a DataSet column.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    public BigDecimalType() {
        super("BigDecimal");
    }
}
