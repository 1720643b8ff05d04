/*
 * Fills rows from cash-flow records of ict_relcfrecord: cashflowitem becomes cfitem, assgrp
 * becomes assgrp_cf, and dc is turned into a flow letter.
 */
package kd.fi.ict.business.opservice.manualrelverigy.factory;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 现金流量记录：现金流量项目、辅助核算、流向(借方 1 为流入 i，贷方为流出 o)
 */
public class CfGetVchDataHandle extends AbstractGetVchDataHandle {
    @Override
    protected String getRecordEntity() {
        return "ict_relcfrecord";
    }

    @Override
    protected void compileRow(DynamicObject record, Map<String, Object> row) {
        row.put("cfitem", record.get("cashflowitem"));
        row.put("assgrp_cf", record.get("assgrp"));
        // dc "1" (debit) gives inflow "i"; any other dc value gives outflow "o".
        row.put("entry_cash_dc", "1".equals(record.getString("dc")) ? "i" : "o");
    }

    @Override
    protected String getRowFields() {
        return "cashflowitem,assgrp";
    }
}
