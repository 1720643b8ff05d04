/*
 * Implements the revoke operation that undoes RelRecordRelieveOp. The validator accepts only
 * records whose billstatus is "D", and it reports any other record at Error level. After the
 * transaction body, every entity is set back to billstatus "A" with a new lastupdatetime and
 * persisted in one update. Although status is loaded with the other fields, only billstatus takes
 * part in the check here.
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
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;

/**
 * 标签：对帐单-撤销解除结账校验
 *
 */
public class RelRecordRevokeOp extends AbstractRelRecordServicePlugin {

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
                    // Unlike the relieve check, status is not tested here, so only billstatus
                    // decides.
                    if (!"D".equals(entity.getString("billstatus"))) {
                        addMessage(extEntity, ResManager.loadKDString("仅支持对业务状态为解除结账校验的数据撤销，请检查数据后重试。", "RelRecordRevokeOp_0", "fi-ict-opplugin", new Object[]{}));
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
            // Restoring "A" puts the record back into the state that RelRecordRelieveOp requires,
            // so it can be relieved again.
            dyn.set("billstatus", "A");
            dyn.set("lastupdatetime", TimeServiceHelper.getTimeStamp());
        }
        // The whole array is written in one update call after all entities are changed.
        SaveServiceHelper.update(dataEntities);
    }

}
