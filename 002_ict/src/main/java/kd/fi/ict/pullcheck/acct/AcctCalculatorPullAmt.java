package kd.fi.ict.pullcheck.acct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;

/**
 * 科目对账记录-拉取金额重算：删除该组织、账簿类型、期间的金额日志，按现有对账记录每条重写一行（未勾稽）
 */
public class AcctCalculatorPullAmt implements ICalculatorPuchAmt {
    protected final OperationType operationType;

    public AcctCalculatorPullAmt(OperationType operationType) {
        this.operationType = operationType;
    }

    protected String getRecordEntity() {
        return "ict_relacctrecord";
    }

    protected String getLogEntity() {
        return "ict_acctpuchamt_log";
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        QFilter[] filters = AcctCalculatorCheckAmt.getFilters(orgId, bookTypeId, periodId);
        DeleteServiceHelper.delete(getLogEntity(), filters);
        DynamicObject[] records = BusinessDataServiceHelper.load(getRecordEntity(), "org,oporg,booktype,period,currency,amt", filters);
        DynamicObject[] logs = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            DynamicObject record = records[i];
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(getLogEntity());
            log.set("record", record.getPkValue());
            log.set("org", record.get("org"));
            log.set("oporg", record.get("oporg"));
            log.set("booktype", record.get("booktype"));
            log.set("period", record.get("period"));
            log.set("currency", record.get("currency"));
            log.set("amt", record.getBigDecimal("amt"));
            // 拉取金额全部计为未勾稽余额，勾稽金额由勾稽重算写入
            log.set("amtbal", record.getBigDecimal("amt"));
            log.set("operationtype", operationType == null ? null : operationType.getValue());
            log.set("createtime", TimeServiceHelper.getTimeStamp());
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
