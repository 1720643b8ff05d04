/*
 * Rebuilds the amount log by delete-then-insert: old rows for the org, book type and period go
 * first, then one row per current record is built with newLog and saved in one call.
 */
package kd.fi.ict.pullcheck.acct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPuchAmt;
import kd.fi.ict.pullcheck.PuchAmtLog;

/**
 * 科目对账记录-拉取金额重算：删除该组织、账簿类型、期间的金额日志，按现有对账记录每条重写一行（未勾稽）
 */
public class AcctCalculatorPullAmt extends AbstractCalculatorPuchAmt {
    public AcctCalculatorPullAmt(OperationType operationType) {
        this(operationType, "ict_relacctrecord", "ict_acctpuchamt_log");
    }

    protected AcctCalculatorPullAmt(OperationType operationType, String recordEntity, String logEntity) {
        super(operationType, recordEntity, logEntity);
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        QFilter[] filters = getFilters(orgId, bookTypeId, periodId);
        // Deleting first means running this twice still leaves one row per record, not two.
        DeleteServiceHelper.delete(getLogEntity(), filters);
        DynamicObject[] records = BusinessDataServiceHelper.load(getRecordEntity(), "org,oporg,booktype,period,currency,amt", filters);
        DynamicObject[] logs = new DynamicObject[records.length];
        // For example, a record with amt 250 yields a row with amt 250 and amtbal 250, whatever
        // the record's own amtbal is; a null operationType leaves operationtype null on every row.
        for (int i = 0; i < records.length; i++) {
            DynamicObject record = records[i];
            // 拉取金额全部计为未勾稽余额，勾稽金额由勾稽重算写入
            logs[i] = PuchAmtLog.newLog(getLogEntity(), record, record.getBigDecimal("amt"), record.getBigDecimal("amt"),
                    operationType == null ? null : operationType.getValue());
        }
        SaveServiceHelper.save(logs);
    }
}
