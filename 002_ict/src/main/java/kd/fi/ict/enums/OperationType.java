/*
 * Gives each amount-log operation the text code written to a log row's operationtype, such as
 * IMPORTDATA giving 1.
 */
package kd.fi.ict.enums;

/**
 * 对账记录金额日志的操作类型
 */
public enum OperationType {
    /** 引入/保存 */
    IMPORTDATA("1"),
    /** 删除 */
    DELETE("2"),
    /** 审核转入下期 */
    CFRNEXTPERIOD("3"),
    /** 取消转入下期 */
    CANNEXTPERIOD("4");

    private final String value;

    OperationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
