/*
 * Chooses the log for a record entity: ict_relcfrecord maps to ict_cfpuchamt_log, and any other
 * name, null included, maps to ict_acctpuchamt_log.
 */
package kd.fi.ict.pullcheck;

/**
 * 按对账记录实体取金额日志
 */
public class PuchLogFactory {
    private PuchLogFactory() {
    }

    public static IPuchAmtLog getPuchLog(String entityName) {
        return "ict_relcfrecord".equals(entityName) ? new PuchAmtLog("ict_cfpuchamt_log") : new PuchAmtLog("ict_acctpuchamt_log");
    }
}
