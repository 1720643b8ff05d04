/*
 * Moves reconciliation records that were carried into a later period back by one period. The
 * validator rejects records whose reconciliation period id is not greater than their recording
 * period id, as well as fully linked records. beginOperationTransaction resets billstatus to "A",
 * steps period back via PeriodUtil, refreshes lastupdatetime and clears isnextperiod once the
 * record is back in its recording period. The records are then saved and logged as a cancelled
 * carry-forward through the form's pull-log implementation.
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
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.PeriodUtil;

/**
 * <p>对账记录取消转入下期</p>
 */
public class RelRecoedCanacelNextPeriodOp extends AbstractRelRecordServicePlugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("ori_period");
        fieldKeys.add("period");
        fieldKeys.add("isnextperiod");
        fieldKeys.add("status");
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
                    // 对账期间
                    long periodId = dyn.getLong(RelRecordField.id("period"));
                    // 记账期间
                    long recordPeriod = dyn.getLong(RelRecordField.id("ori_period"));
                    // Ids are compared as numbers; equal ids are also rejected, so a record still
                    // in its recording period cannot be moved back.
                    if (periodId <= recordPeriod) {
                        this.addMessage(data, ResManager.loadKDString("对账日期不允许小于记账日期。", "RelRecoedCanacelNextPeriodOp_0", "fi-ict-opplugin", new Object[0]));
                    }
                    // Only the ALL_CHECK status blocks the move; partly linked or unlinked records
                    // pass.
                    if (CheckStatus.ALL_CHECK.getValue().equals(dyn.getString("status"))) {
                        this.addMessage(data, ResManager.loadKDString("已经勾稽的数据不能取消转入下期。", "RelRecoedCanacelNextPeriodOp_1", "fi-ict-opplugin", new Object[0]));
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

            // 上一期
            long prePeriodId = PeriodUtil.getPreviousPeriod(dyn.getLong(RelRecordField.id("period"))).getLong("id");
            // The period always steps back exactly one from the current one, whatever the
            // recording period is.
            dyn.set("period", prePeriodId);
            //最近更新时间
            dyn.set("lastupdatetime", TimeServiceHelper.getTimeStamp());
            // 是否转入下期
            if (dyn.getLong(RelRecordField.id("ori_period")) == prePeriodId) {
                // The flag is cleared only when the record lands on its recording period, e.g.
                // recording P1 and current P3 moves to P2 with the flag kept, and a second cancel
                // to P1 clears it.
                dyn.set("isnextperiod", Boolean.FALSE);
            }
        }
        // Saving and logging run only for a non-empty batch; the log implementation comes from the
        // first record's type name.
        if (dataEntities.length > 0) {
            SaveServiceHelper.update(dataEntities);
            final IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(dataEntities[0].getDynamicObjectType().getName());
            // CANNEXTPERIOD tags these log entries as a cancelled carry-forward.
            checkBalLog.setAddLog(dataEntities, OperationType.CANNEXTPERIOD);
        }
    }
}
