package kd.fi.ict.constant;

/**
 * 对账方案字段
 */
public class VerifySchemeField {
    private VerifySchemeField() {
    }

    /** The id property of a base-data field, e.g. account_id. */
    public static String id(String field) {
        return field + "_id";
    }

    /** The master id of a base-data field's value, e.g. account.masterid. */
    public static String masterId(String field) {
        return field + ".masterid";
    }
}
