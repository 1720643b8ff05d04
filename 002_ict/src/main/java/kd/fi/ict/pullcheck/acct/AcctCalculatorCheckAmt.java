/*
 * Copies each record's current amtbal onto its existing log rows for one org, book type and
 * period. amt and all other log fields stay as they are, and no rows are added or removed.
 */
package kd.fi.ict.pullcheck.acct;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPuchAmt;

/**
 * 科目对账记录-勾稽金额重算：按对账记录的未勾稽余额改写该组织、账簿类型、期间的金额日志
 */
public class AcctCalculatorCheckAmt extends AbstractCalculatorPuchAmt {
    public AcctCalculatorCheckAmt(OperationType operationType) {
        this(operationType, "ict_relacctrecord", "ict_acctpuchamt_log");
    }

    /**
     * Protected so the cash-flow subclass can reuse this logic with its own entities.
     */
    protected AcctCalculatorCheckAmt(OperationType operationType, String recordEntity, String logEntity) {
        super(operationType, recordEntity, logEntity);
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        QFilter[] filters = getFilters(orgId, bookTypeId, periodId);
        Map<Long, DynamicObject> records = new HashMap<>();
        // Records are indexed by id, so each log row finds its record through its record field in
        // one lookup.
        for (DynamicObject record : BusinessDataServiceHelper.load(getRecordEntity(), "amtbal", filters)) {
            records.put(record.getLong("id"), record);
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(getLogEntity(), "record,amtbal", filters);
        for (DynamicObject log : logs) {
            DynamicObject record = records.get(log.getLong("record"));
            // A log row whose record is gone, or lies outside the filter, keeps its old amtbal.
            if (record != null) {
                log.set("amtbal", record.getBigDecimal("amtbal"));
            }
        }
        // Every loaded log row is written back, whether it changed or not.
        SaveServiceHelper.update(logs);
    }
}
