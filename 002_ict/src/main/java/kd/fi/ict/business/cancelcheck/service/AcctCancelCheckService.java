/*
 * Cancel check for account records: adds the entry's local-currency checked amount back to
 * amtballoc, alongside the base class's original-currency restore.
 */
package kd.fi.ict.business.cancelcheck.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 往来科目反勾稽：同时恢复本位币余额
 */
public class AcctCancelCheckService extends AbstractCancelCheckService {
    @Override
    protected String getRecordEntity() {
        return "ict_relacctrecord";
    }

    @Override
    protected void restoreOther(DynamicObject record, DynamicObject entry) {
        // Needs amtballoc loaded, which getOtherFields supplies.
        record.set("amtballoc", record.getBigDecimal("amtballoc").add(entry.getBigDecimal("amtverifyloc")));
    }

    @Override
    protected String getOtherFields() {
        return "amtballoc";
    }
}
