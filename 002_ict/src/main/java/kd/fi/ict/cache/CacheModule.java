package kd.fi.ict.cache;

import kd.fi.ict.enums.TransactionType;

/**
 * 缓存模块
 */
public enum CacheModule {
    /** 账簿 */
    book,
    /** 拉取数据 */
    PUCHDATA,
    /** 往来对账记录操作 */
    ACCTRECORD,
    /** 现金流量对账记录操作 */
    CFRECORD;

    /** The module that holds the operation texts of records of a transaction type. */
    public static CacheModule getCacheModule(String transactionType) {
        return TransactionType.CASH_FLOW.getTransactionType().equals(transactionType) ? CFRECORD : ACCTRECORD;
    }
}
