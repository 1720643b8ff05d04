package kd.fi.ict.enums;

/**
 * 勾稽类型：科目（ACCT）或现金流量（CF）
 */
public enum VerifyType {
    /** 科目 */
    ACCT,
    /** 现金流量 */
    CF
}
