package kd.fi.ict.constant;

/**
 * 总账基础资料的字段
 */
public class GLField {
    private GLField() {
    }

    /** The id property of a base-data field, e.g. internal_company_id. */
    public static String id_(String field) {
        return field + "_id";
    }
}
