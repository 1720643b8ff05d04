package kd.fi.ict.enums;

/**
 * 核对类型：科目、现金流量
 */
public enum VerifyType {
    ACCT,
    CF
}
