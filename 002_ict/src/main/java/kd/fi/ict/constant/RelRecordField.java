package kd.fi.ict.constant;

/**
 * 对账记录（ict_relacctrecord、ict_relcfrecord）的字段
 */
public class RelRecordField {
    protected RelRecordField() {
    }

    /** The id of a base data field, e.g. period gives period_id. */
    public static String id(String field) {
        return field + "_id";
    }
}
