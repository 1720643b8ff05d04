// Stand-in for the host platform: the type of a DataSet column, from its SQL type.
package kd.bos.algo;

import java.sql.Types;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

public class DataType {
    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of a JDBC column type. */
    public static DataType of(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return new LongType();
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return new IntegerType();
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return new BigDecimalType();
            case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR: case Types.CLOB: return new StringType();
            case Types.BOOLEAN: case Types.BIT: return new BooleanType();
            case Types.TIMESTAMP: case Types.DATE: case Types.TIMESTAMP_WITH_TIMEZONE: return new DataType("Date");
            default: return new DataType("Any");
        }
    }
}
