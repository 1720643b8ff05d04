/*
 * Maps a check record entity name to a new cancel-check service. Account check records get the
 * account service and cash-flow check records the cash-flow one.
 */
package kd.fi.ict.business.cancelcheck.service;

import kd.fi.ict.business.checkrecord.CheckRecordService;

/**
 * 按勾稽记录实体取反勾稽服务，未知实体返回null
 */
public class CancelCheckServieFactory {
    private CancelCheckServieFactory() {
    }

    public static AbstractCancelCheckService getService(String entityName) {
        if (CheckRecordService.ACCT_CHECK_RECORD.equals(entityName)) {
            return new AcctCancelCheckService();
        }
        if (CheckRecordService.CF_CHECK_RECORD.equals(entityName)) {
            return new CfCancelCheckService();
        }
        // Callers must handle null for any other name.
        return null;
    }
}
