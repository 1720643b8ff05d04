/*
 * Runs the account pull recalculation unchanged against ict_relcfrecord and its log entity
 * ict_cfpuchamt_log.
 */
package kd.fi.ict.pullcheck.cf;

import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;

/**
 * 现金流量对账记录-拉取金额重算
 */
public class CfCalculatorPullAmt extends AcctCalculatorPullAmt {
    public CfCalculatorPullAmt(OperationType operationType) {
        super(operationType, "ict_relcfrecord", "ict_cfpuchamt_log");
    }
}
