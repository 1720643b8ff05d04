/*
 * Approves a submitted carry-forward by moving each record one period ahead. The validator accepts
 * only billstatus "B". beginOperationTransaction sets billstatus to "A", marks isnextperiod,
 * replaces period with the next one from PeriodUtil and refreshes lastupdatetime. It then saves
 * the batch and writes CFRNEXTPERIOD entries through the form's pull-log implementation.
 * RelRecoedCanacelNextPeriodOp reverses this one period at a time.
 */
package kd.fi.ict.opplugin.syndata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.constant.RelRecordField;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.PeriodUtil;

/**
 * <p>
 * 审核对账记录转入下期
 * </p>
 */
public class RelRecordConfirmNextPeriodOp extends AbstractRelRecordServicePlugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("isnextperiod");
        fieldKeys.add("period");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject dyn = data.getDataEntity();
                    // Only exactly "B" passes; after approval billstatus is "A", so the same
                    // record cannot be approved twice without being submitted again.
                    if (!dyn.getString("billstatus").equals("B")) {
                        this.addMessage(data, ResManager.loadKDString("还没提交转下期，不能进行审核转下期操作。", "RelRecordConfirmNextPeriodOp_0", "fi-ict-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject dyn : dataEntities) {
            //单据状态
            dyn.set("billstatus", "A");
            //是否转入下期
            dyn.set("isnextperiod", Boolean.TRUE);
            // 下一期
            long nextPeriodId = PeriodUtil.getNextPeriod(dyn.getLong(RelRecordField.id("period"))).getLong("id");
            // Each approval advances one period, e.g. a record in P3 moves to P4; ori_period is
            // left unchanged, so the cancel operation can still tell when the record is back in
            // its recording period.
            dyn.set("period", nextPeriodId);
            //最近更新时间
            dyn.set("lastupdatetime", TimeServiceHelper.getTimeStamp());
        }
        // Save and log only when records remain; the first record's type name picks the log
        // implementation for the whole batch.
        if (dataEntities.length > 0) {
            SaveServiceHelper.update(dataEntities);
            final IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(dataEntities[0].getDynamicObjectType().getName());
            // CFRNEXTPERIOD tags these log entries as an approved carry-forward.
            checkBalLog.setAddLog(dataEntities, OperationType.CFRNEXTPERIOD);
        }
    }
}
