package kd.fi.ict.lock;

import kd.fi.ict.enums.TransactionType;

/**
 * 对账锁的分组：按科目对账的记录与现金流量记录各一组
 */
public enum LockKey {
    /** 往来、投资、交易：按科目对账 */
    AccountRec(TransactionType.CURRENT_ACCOUNT),
    /** 现金流量 */
    CfItemRec(TransactionType.CASH_FLOW);

    private final TransactionType transactionType;

    LockKey(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /** The transaction type that stands for the group; lock keys start with it. */
    public String getTransactionType() {
        return transactionType.getTransactionType();
    }

    public static LockKey getLockKeyByTransactionType(String transactionType) {
        return TransactionType.CASH_FLOW.getTransactionType().equals(transactionType) ? CfItemRec : AccountRec;
    }
}
