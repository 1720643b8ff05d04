/*
 * Writes one amount-log row per reconciliation record. setAddLog and setDeductLog both go through
 * log, which reloads each record's org, opposite org, book type, period, currency, amt and amtbal
 * by id. It then saves a row whose amt and amtbal are multiplied by +1 or -1. newLog is public and
 * static, so the recalculators build rows the same way without an instance.
 */
package kd.fi.ict.pullcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.OperationType;

/**
 * 金额日志：每条对账记录一行，按组织、账簿类型、期间记录增减的金额
 */
public class PuchAmtLog implements IPuchAmtLog {
    /**
     * The entity every row is created in, such as ict_acctpuchamt_log.
     */
    private final String logEntity;

    public PuchAmtLog(String logEntity) {
        this.logEntity = logEntity;
    }

    @Override
    public void setAddLog(DynamicObject[] records, OperationType operationType) {
        log(records, operationType, BigDecimal.ONE);
    }

    @Override
    public void setDeductLog(DynamicObject[] records, OperationType operationType) {
        // Deductions store negated amounts; for example, amt 100 and amtbal 40 give a row of -100
        // and -40.
        log(records, operationType, BigDecimal.ONE.negate());
    }

    /**
     * 操作的数据只带其准备的字段，日志所需字段按记录id另行查询
     */
    private void log(DynamicObject[] records, OperationType operationType, BigDecimal sign) {
        // An empty array saves nothing, and records[0] below needs at least one record.
        if (records.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            ids.add(record.getPkValue());
        }
        Map<Object, DynamicObject> stored = new HashMap<>(records.length);
        // The entity name comes from the first record, so all records in one call must be of the
        // same entity.
        for (DynamicObject record : BusinessDataServiceHelper.load(records[0].getDataEntityType().getName(),
                "org,oporg,booktype,period,currency,amt,amtbal", new QFilter("id", "in", ids).toArray())) {
            stored.put(record.getPkValue(), record);
        }
        DynamicObject[] logs = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            // Each record must still exist in storage under its id; otherwise record is null here
            // and the next line throws.
            DynamicObject record = stored.get(records[i].getPkValue());
            logs[i] = newLog(logEntity, record, record.getBigDecimal("amt").multiply(sign),
                    record.getBigDecimal("amtbal").multiply(sign), operationType.getValue());
        }
        SaveServiceHelper.save(logs);
    }

    /**
     * 一条对账记录的金额日志行：记录、组织、对方组织、账簿类型、期间、币别取自记录，金额与余额由调用方给出
     */
    public static DynamicObject newLog(String logEntity, DynamicObject record, BigDecimal amt, BigDecimal amtBal, String operationType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        log.set("record", record.getPkValue());
        log.set("org", record.get("org"));
        log.set("oporg", record.get("oporg"));
        log.set("booktype", record.get("booktype"));
        log.set("period", record.get("period"));
        log.set("currency", record.get("currency"));
        log.set("amt", amt);
        log.set("amtbal", amtBal);
        log.set("operationtype", operationType);
        // Stamped when the row is built, before save.
        log.set("createtime", TimeServiceHelper.getTimeStamp());
        return log;
    }
}
