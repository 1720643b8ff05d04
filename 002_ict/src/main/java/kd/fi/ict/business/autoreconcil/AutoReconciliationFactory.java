/*
 * Chooses the automatic reconciliation service for a transaction type and creates a new one on
 * every call.
 */
package kd.fi.ict.business.autoreconcil;

import kd.fi.ict.enums.TransactionType;

/**
 * 按交易类型取自动对账服务：现金流量按现金流量记录对账，其余按往来科目记录对账
 */
public class AutoReconciliationFactory {
    private AutoReconciliationFactory() {
    }

    public static IAutoReconciliation getReconciliation(String transactionType) {
        // Any other value, null included, gets the account service.
        if (TransactionType.CASH_FLOW.getTransactionType().equals(transactionType)) {
            return new CfAutoReconciliation();
        }
        return new AcctAutoReconciliation();
    }
}
