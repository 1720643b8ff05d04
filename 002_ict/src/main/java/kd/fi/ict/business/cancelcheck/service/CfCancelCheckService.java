/*
 * Cancel check for cash-flow records: adds the entry's converted checked amount back to
 * convertamtbal, alongside the base class's original-currency restore.
 */
package kd.fi.ict.business.cancelcheck.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 现金流量反勾稽：同时恢复折算余额
 */
public class CfCancelCheckService extends AbstractCancelCheckService {
    @Override
    protected String getRecordEntity() {
        return "ict_relcfrecord";
    }

    @Override
    protected void restoreOther(DynamicObject record, DynamicObject entry) {
        // Needs convertamtbal loaded, which getOtherFields supplies.
        record.set("convertamtbal", record.getBigDecimal("convertamtbal").add(entry.getBigDecimal("convertamtverify")));
    }

    @Override
    protected String getOtherFields() {
        return "convertamtbal";
    }
}
