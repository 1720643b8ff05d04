/*
 * Runs the account check recalculation unchanged against ict_relcfrecord and its log entity
 * ict_cfpuchamt_log.
 */
package kd.fi.ict.pullcheck.cf;

import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt;

/**
 * 现金流量对账记录-勾稽金额重算
 */
public class CfCalculatorCheckAmt extends AcctCalculatorCheckAmt {
    public CfCalculatorCheckAmt(OperationType operationType) {
        super(operationType, "ict_relcfrecord", "ict_cfpuchamt_log");
    }
}
