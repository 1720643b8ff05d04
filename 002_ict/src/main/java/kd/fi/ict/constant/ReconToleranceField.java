package kd.fi.ict.constant;

/**
 * 对账容差字段
 */
public class ReconToleranceField {
    private ReconToleranceField() {
    }

    /** The id property of a base-data field, e.g. useorg_id. */
    public static String id(String field) {
        return field + "_id";
    }
}
