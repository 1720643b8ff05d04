/*
 * Deletes unlinked reconciliation records and clears their pull bookkeeping. The validator rejects
 * any record whose status is not "0". beginOperationTransaction then removes the ict_pulldatalog
 * rows for each org, book type and period found in the batch. Finally it asks the pull-log
 * implementation for the records' form to write deduction entries for the deleted records.
 * onPreparePropertys loads the four fields these steps read.
 */
package kd.fi.ict.opplugin.syndata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ict.constant.RelAcctRecordField;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;

/**
 * <p>对账记录数据删除</p>
 */
public class PullVchEntryDeleteOp extends AbstractRelRecordServicePlugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("booktype");
        fieldKeys.add("period");
        fieldKeys.add("status");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity ext : dataEntities) {
                    DynamicObject dyn = ext.getDataEntity();
                    final String status = dyn.getString("status");
                    // Status "0" means not yet linked; any other value, including null, blocks
                    // deletion.
                    if (!CheckStatus.NONE.getValue().equals(status)) {
                        this.addMessage(ext, ResManager.loadKDString("已勾稽的数据不允许删除。", "PullVchEntryDeleteOp_0", "fi-ict-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //删除拉取日志数据，组织id_账簿类型id_期间id 每个组合只删除一次
        Set<String> deleteKeySet = new HashSet(16);
        for (final DynamicObject dyn : dataEntities) {
            //组织
            long orgId = dyn.getLong(RelAcctRecordField.id_("org"));
            //账簿类型
            long bookTypeId = dyn.getLong(RelAcctRecordField.id_("booktype"));
            //期间
            long periodId = dyn.getLong(RelAcctRecordField.id_("period"));
            // E.g. org 1, book type 2, period 3 gives "1_2_3"; a second record with the same three
            // ids adds nothing to the set, so that log is deleted only once.
            String deleteKey = String.format("%s_%s_%s", orgId, bookTypeId, periodId);
            if (deleteKeySet.add(deleteKey)) {
                QFilter fOrgId = new QFilter("org", "=", orgId);
                QFilter fBookTypeId = new QFilter("booktype", "=", bookTypeId);
                QFilter fPeriodId = new QFilter("period", "=", periodId);
                // All three filters must match, so logs of other periods of the same org and book
                // type remain.
                DeleteServiceHelper.delete("ict_pulldatalog", new QFilter[]{fOrgId, fBookTypeId, fPeriodId});
            }
        }


        // The whole batch is logged through the implementation chosen by the first record's form
        // name; an empty batch writes no log.
        if (dataEntities.length > 0) {
            final String formName = dataEntities[0].getDataEntityType().getName();
            final IPuchAmtLog puchLog = PuchLogFactory.getPuchLog(formName);
            puchLog.setDeductLog(dataEntities, OperationType.DELETE);
        }
    }
}
