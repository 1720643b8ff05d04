/*
 * Builds the string key that locks one group of reconciliation records. Records sharing org,
 * opposite org, currency, scheme and lock group yield equal keys.
 */
package kd.fi.ict.business.cancelcheck.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.lock.LockKey;

/**
 * 对账记录操作锁：组织、对方组织、币别、对账方案一组；键以交易类型和"-"开头
 */
public class OperatorLockKey {
    private final String lockKey;

    /** The key of a record's group; the lock group comes from the transaction type of the record's scheme. */
    public OperatorLockKey(DynamicObject record) {
        this(LockKey.getLockKeyByTransactionType(transactionType(record)), record.getLong("org_id"),
                record.getLong("oporg_id"), record.getLong("currency_id"), record.getLong("reconscheme_id"));
    }

    public OperatorLockKey(LockKey lockKey, Long org, Long oppOrg, Long currency, Long scheme) {
        // With transaction type T and lock name N, org 1, opposite org 2, currency 3 and scheme 4
        // give "T-N_1_2_3_4"; a null part prints as "null".
        this.lockKey = lockKey.getTransactionType() + "-" + lockKey.name() + "_" + org + "_" + oppOrg + "_" + currency
                + "_" + scheme;
    }

    private static String transactionType(DynamicObject record) {
        DynamicObject scheme = record.getDynamicObject("reconscheme");
        // A record without a loaded scheme falls back to the transaction type derived from the
        // record's own type.
        return scheme == null ? TransactionType.getTransactionTypeByDynamicObjectType(record).getTransactionType()
                : scheme.getString("transactiontype");
    }

    public String getLockKey() {
        return lockKey;
    }
}
