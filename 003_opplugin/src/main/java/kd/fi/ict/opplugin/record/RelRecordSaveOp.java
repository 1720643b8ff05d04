/*
 * After the save transaction, gets the amount-log handler for this bill's entity type from
 * PuchLogFactory and records the saved entities under OperationType.IMPORTDATA.
 */
package kd.fi.ict.opplugin.record;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;

/**
 * 标签：对帐单-保存
 *
 */
public class RelRecordSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        IPuchAmtLog puchAmtLog = PuchLogFactory.getPuchLog(billEntityType.getName());
        puchAmtLog.setAddLog(e.getDataEntities(), OperationType.IMPORTDATA);
    }
}
