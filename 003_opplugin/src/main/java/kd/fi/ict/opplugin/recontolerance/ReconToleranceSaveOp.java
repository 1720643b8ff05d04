/*
 * Validates reconciliation tolerance records before save and fills in a number and name for new
 * ones. onPreparePropertys loads the organisation, account table, account and currency fields that
 * the validator reads. The validator queries other stored ict_recontolerance records with the same
 * account table, currency and organisation base-data scope. It rejects overlapping accounts,
 * enforces that a parent account's tolerance is larger than its children's, and keeps a record no
 * larger than the record named by its masterid. beginOperationTransaction then assigns generated
 * ids to records whose number is empty.
 */
package kd.fi.ict.opplugin.recontolerance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.constant.ReconToleranceField;
import kd.fi.ict.util.AccountServiceHelper;

/**
 * 对账容差保存
 *
 */
public class ReconToleranceSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator and the transaction step read these fields, so they are added to the
        // loaded properties of the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("useorg");
        fieldKeys.add("accounttable");
        fieldKeys.add("account");
        fieldKeys.add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Messages are shown without the bill number prefix.
                setAddBillNoForContent(false);
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dyn = dataEntity.getDataEntity();
                    // 组织
                    long useOrgId = dyn.getLong(ReconToleranceField.id("useorg"));
                    // 科目表
                    long acctTableId = dyn.getLong(ReconToleranceField.id("accounttable"));
                    // 科目
                    DynamicObjectCollection dynAccountCol = dyn.getDynamicObjectCollection("account");
                    // Each entry of the multi-select account collection carries one account id;
                    // the list is reused by the duplicate query and the hierarchy loop.
                    List<Long> accountLst = new ArrayList<>(dynAccountCol.size());
                    dynAccountCol.forEach(acctEntry -> accountLst.add(acctEntry.getLong("fbasedataid.id")));
                    //币别
                    long currencyID = dyn.getLong(ReconToleranceField.id("currency"));
                    // Every later existence query shares filterCommon. It excludes the record
                    // being saved, so re-saving it never matches itself, and it limits matches to
                    // the same account table, currency and the base data visible to useOrgId.
                    QFilter filterCommon = new QFilter("id", "!=", dyn.getPkValue())
                            .and(new QFilter("accounttable", "=", acctTableId))
                            .and(new QFilter("currency", "=", currencyID))
                            .and(BaseDataServiceHelper.getBaseDataFilter("ict_recontolerance", useOrgId));
                    // A stored record matching any one of the selected accounts counts as a
                    // duplicate.
                    QFilter filter = new QFilter("account.fbasedataid.id", "in", accountLst);
                    boolean exists = QueryServiceHelper.exists("ict_recontolerance", new QFilter[]{filterCommon, filter});
                    if (exists) {
                        addMessage(dataEntity, ResManager.loadKDString("相同组织,相同科目表,相同科目,相同币别下只能有一个容差。", "ReconToleranceSaveOp_0", "fi-ict-opplugin", new Object[]{}));
                    }
                    // 容差方式是百分比时，容差值在0~1之间，0、1不可取
                    if ("2".equals(dyn.getString("tolerancetype"))) {
                        BigDecimal value = dyn.getBigDecimal("tolerancevalue");
                        // Both ends are exclusive: 0.05 passes, while 0, a negative value, 1 and
                        // 1.5 are all rejected.
                        if (value.compareTo(BigDecimal.ONE) >= 0 || value.compareTo(BigDecimal.ZERO) <= 0) {
                            addMessage(dataEntity, ResManager.loadKDString("容差方式是百分比时，容差值在0~1之间。", "ReconToleranceSaveOp_1", "fi-ict-opplugin", new Object[]{}));
                        }
                    }
                    // 相同组织、相同科目表下，上级科目容差必须大于下级科目容差
                    for (Long acctId : accountLst) {
                        // A stored record on any ancestor account whose tolerance is less than or
                        // equal to this one is a conflict. For example, this record at 0.1 and a
                        // parent record at 0.1 fail, because equality is also rejected.
                        Set<Long> parentIdsByAcctId = AccountServiceHelper.getParentIdsByAcctId(useOrgId, acctId, false);
                        filter = new QFilter("account.fbasedataid.id", "in", parentIdsByAcctId).and(new QFilter("tolerancevalue", "<=", dyn.getBigDecimal("tolerancevalue")));
                        exists = QueryServiceHelper.exists("ict_recontolerance", new QFilter[]{filterCommon, filter});
                        if (exists) {
                            addMessage(dataEntity, ResManager.loadKDString("当前科目容差值必须小于上级科目设定的容差值。", "ReconToleranceSaveOp_2", "fi-ict-opplugin", new Object[]{}));
                            break;
                        }
                        // This is the mirror check: a stored record on a descendant account whose
                        // tolerance is at least this one conflicts. For example, this record at
                        // 0.1 fails against a child record at 0.1 or 0.2.
                        Set<Long> childrenIdsByAcctId = AccountServiceHelper.getChildrenIdsByAcctId(useOrgId, acctId, false, true);
                        filter = new QFilter("account.fbasedataid.id", "in", childrenIdsByAcctId).and(new QFilter("tolerancevalue", ">=", dyn.getBigDecimal("tolerancevalue")));
                        exists = QueryServiceHelper.exists("ict_recontolerance", new QFilter[]{filterCommon, filter});
                        if (exists) {
                            addMessage(dataEntity, ResManager.loadKDString("当前科目容差值必须大于下级科目设定的容差值。", "ReconToleranceSaveOp_3", "fi-ict-opplugin", new Object[]{}));
                            break;
                        }
                    }
                    // 个性化容差不可大于原始容差
                    QFilter masterFilter = new QFilter("id", "=", dyn.getLong("masterid")).and(new QFilter("id", "!=", dyn.getPkValue()));
                    // If another record exists with this record's masterid as its id, its tolerance
                    // is an upper bound; an original record (masterid = its own id) has none. With a
                    // master at 0.1, this record at 0.2 is rejected and 0.1 is allowed. When no such
                    // record is found, the check is skipped.
                    DynamicObject masterDyn = QueryServiceHelper.queryOne("ict_recontolerance", "tolerancevalue", masterFilter.toArray());
                    if (Objects.nonNull(masterDyn)) {
                        if (dyn.getBigDecimal("tolerancevalue").compareTo(masterDyn.getBigDecimal("tolerancevalue")) > 0) {
                            addMessage(dataEntity, ResManager.loadKDString("个性化容差值不能大于原始容差值。", "ReconToleranceSaveOp_4", "fi-ict-opplugin", new Object[]{}));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // One generated id is produced per entity, and each is picked by the entity's position i.
        String[] numbers = DB.genStringIds("ict_recontolerance", dataEntities.length);
        String[] names = DB.genStringIds("ict_recontolerance", dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dyn = dataEntities[i];
            // Only records with an empty number get the generated values; other records keep their
            // existing number and name.
            if (dyn.getString("number").length() == 0) {
                dyn.set("number", numbers[i]);
                dyn.set("name", names[i]);
            }
        }
    }

}
