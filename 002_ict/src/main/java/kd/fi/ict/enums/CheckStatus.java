/*
 * Maps each check status to the one-character code stored for it, from 0 to 2.
 */
package kd.fi.ict.enums;

/**
 * 勾稽状态
 */
public enum CheckStatus {
    /** 未勾稽 */
    NONE("0"),
    /** 部分勾稽 */
    PART_CHECK("1"),
    /** 全部勾稽 */
    ALL_CHECK("2");

    private final String value;

    CheckStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
