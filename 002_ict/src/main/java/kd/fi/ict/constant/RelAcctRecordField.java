/*
 * Gives account-record fields the same id naming as RelRecordField, such as period_id.
 */
package kd.fi.ict.constant;

/**
 * 往来对账记录的字段：与 RelRecordField 相同
 */
public class RelAcctRecordField extends RelRecordField {
    private RelAcctRecordField() {
    }

    public static String id_(String field) {
        return id(field);
    }
}
