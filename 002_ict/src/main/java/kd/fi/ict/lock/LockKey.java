package kd.fi.ict.lock;

import kd.fi.ict.enums.TransactionType;

/**
 * 锁的业务类型：往来科目对账、现金流量对账
 */
public enum LockKey {
    AccountRec,
    CfItemRec;

    public static LockKey getLockKeyByTransactionType(String transactionType) {
        return TransactionType.CASH_FLOW.getTransactionType().equals(transactionType) ? CfItemRec : AccountRec;
    }
}
