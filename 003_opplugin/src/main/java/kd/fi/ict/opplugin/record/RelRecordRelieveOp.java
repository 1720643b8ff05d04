/*
 * Implements the relieve operation on reconciliation records. The validator accepts only records
 * whose status is "0" and whose billstatus is "A", and reports other records at Error level. After
 * the transaction body, each entity is set to billstatus "D" with a fresh timestamp and written
 * back. RelRecordRevokeOp reverses this by requiring "D" and restoring "A". The added field keys
 * make status, billstatus and lastupdatetime available to both steps.
 */
package kd.fi.ict.opplugin.record;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;

/**
 * 标签：对帐单-解除结账校验
 *
 */
public class RelRecordRelieveOp extends AbstractRelRecordServicePlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("status");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extEntitys = this.getDataEntities();
                for (ExtendedDataEntity extEntity : extEntitys) {
                    DynamicObject entity = extEntity.getDataEntity();
                    // Both values must match; a mismatch in either one rejects the record.
                    if (!CheckStatus.NONE.getValue().equals(entity.getString("status")) || !"A".equals(entity.getString("billstatus"))) {
                        addMessage(extEntity, ResManager.loadKDString("仅支持对勾稽状态为未勾稽且业务状态为正常的数据解除结账校验，请检查数据后重试。", "RelRecordRelieveOp_0", "fi-ict-opplugin", new Object[]{}));
                    }
                }
            }

            @Override
            public ErrorLevel getErrorLevl() {
                // Returning Error rather than a warning level makes a failed check reject the
                // record.
                return ErrorLevel.Error; // 如果校验未通过,为报错
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dyn : dataEntities) {
            // The timestamp is taken separately for each entity inside the loop.
            dyn.set("billstatus", "D");
            dyn.set("lastupdatetime", TimeServiceHelper.getTimeStamp());
        }
        // The whole array is written in one update call after all entities are changed.
        SaveServiceHelper.update(dataEntities);
    }

}
