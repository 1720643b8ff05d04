/*
 * Base for amount recalculators: a subclass passes in the operation type, the record entity and
 * the log entity, and both entities are then read through the same filter from getFilters.
 */
package kd.fi.ict.pullcheck;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.ict.enums.OperationType;

/**
 * 金额重算的共同部分：重算类型、对账记录实体、金额日志实体，按组织、账簿类型、期间过滤
 */
public abstract class AbstractCalculatorPuchAmt implements ICalculatorPuchAmt {
    /**
     * Protected so subclasses can write its code into new log rows; nothing here rejects null.
     */
    protected final OperationType operationType;
    private final String recordEntity;
    private final String logEntity;

    protected AbstractCalculatorPuchAmt(OperationType operationType, String recordEntity, String logEntity) {
        this.operationType = operationType;
        this.recordEntity = recordEntity;
        this.logEntity = logEntity;
    }

    protected String getRecordEntity() {
        return recordEntity;
    }

    protected String getLogEntity() {
        return logEntity;
    }

    /**
     * Filters on org, booktype and period, fields that newLog copies from the record into each log
     * row.
     */
    protected static QFilter[] getFilters(long orgId, long bookTypeId, long periodId) {
        return new QFilter[]{new QFilter("org", QCP.equals, orgId), new QFilter("booktype", QCP.equals, bookTypeId),
                new QFilter("period", QCP.equals, periodId)};
    }
}
