/*
 * Fills rows from account reconciliation records of ict_relacctrecord: account and assgrp are
 * copied under their own names, while the record's dc value is stored as entrydc.
 */
package kd.fi.ict.business.opservice.manualrelverigy.factory;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 往来科目记录：科目、辅助核算、借贷方向(1 借，-1 贷)
 */
public class AcctGetVchDataHandle extends AbstractGetVchDataHandle {
    @Override
    protected String getRecordEntity() {
        return "ict_relacctrecord";
    }

    @Override
    protected void compileRow(DynamicObject record, Map<String, Object> row) {
        row.put("account", record.get("account"));
        row.put("assgrp", record.get("assgrp"));
        row.put("entrydc", record.get("dc"));
    }

    /**
     * Lists only the fields kept under the same key in the row; dc is renamed.
     */
    @Override
    protected String getRowFields() {
        return "account,assgrp";
    }
}
