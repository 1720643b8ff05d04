package kd.fi.ict.enums;

/**
 * 校验类型：取数、核对、不核对
 */
public enum PuchType {
    /** 取数 */
    PULL,
    /** 核对 */
    CHECK,
    /** 不核对 */
    NOCHECK
}
