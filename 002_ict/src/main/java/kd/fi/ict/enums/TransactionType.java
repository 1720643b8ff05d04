package kd.fi.ict.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 交易类型：1-3 按科目对账，4 现金流量
 */
public enum TransactionType {
    /** 往来 */
    CURRENT_ACCOUNT("1"),
    /** 投资 */
    INVESTMENT("2"),
    /** 交易 */
    TRADE("3"),
    /** 现金流量 */
    CASH_FLOW("4");

    private final String transactionType;

    TransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    /** The transaction types reconciled by account. */
    public static List<String> TransactionTypeByAccount() {
        List<String> types = new ArrayList<>(3);
        for (TransactionType t : values()) {
            if (t != CASH_FLOW) {
                types.add(t.transactionType);
            }
        }
        return types;
    }

    /** Cash-flow records are of type 4; every other record is reconciled by account. */
    public static TransactionType getTransactionTypeByDynamicObjectType(DynamicObject dyn) {
        return "ict_relcfrecord".equals(dyn.getDataEntityType().getName()) ? CASH_FLOW : CURRENT_ACCOUNT;
    }
}
