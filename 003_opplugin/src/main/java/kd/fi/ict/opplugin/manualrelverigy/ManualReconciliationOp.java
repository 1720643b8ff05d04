/*
 * Inside the operation's transaction, reads the records picked on both sides of the manual
 * reconciliation form from JSON operation variables, loads them in one batch and checks each
 * chosen amount against the record's open balance. It then writes one manual check record per form
 * entity through CheckRecordService and stamps it with the remark. The showtype variable decides
 * between cash-flow and account records. Any deleted record or invalid amount aborts the whole
 * operation with a KDBizException before any check record is written.
 */
package kd.fi.ict.opplugin.manualrelverigy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.business.checkrecord.CheckRecordService;
import kd.fi.ict.entity.RecordManualVo;

/**
 * 手工对账op：按手工对账表单勾选的本方、对方记录及本次勾稽金额勾稽，写一张手工勾稽记录(带备注)
 */
public class ManualReconciliationOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the exact value type_cf selects cash-flow records; any other value, including a
        // missing variable, uses account records.
        String recordEntity = "type_cf".equals(operateOption.getVariableValue("showtype")) ? "ict_relcfrecord" : "ict_relacctrecord";
        // Keyed by record id in selection order, own side first; an id picked on both sides keeps
        // the amount from the later side.
        Map<Object, BigDecimal> amounts = new LinkedHashMap<>();
        for (String side : new String[]{"select_b_entryentity", "select_d_entryentity"}) {
            String json = operateOption.getVariableValue(side);
            // A missing side variable counts as no selection on that side.
            List<RecordManualVo> selected = json == null ? null : JSON.parseArray(json, RecordManualVo.class);
            for (int i = 0; selected != null && i < selected.size(); i++) {
                amounts.put(selected.get(i).getRecordId(), selected.get(i).getTaoriamount());
            }
        }
        List<DynamicObject> records = new ArrayList<>(amounts.size());
        // One batch load for all picked ids; ids that are not found are simply absent from the
        // returned map.
        Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(amounts.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(recordEntity));
        for (Map.Entry<Object, BigDecimal> amount : amounts.entrySet()) {
            DynamicObject record = loaded.get(amount.getKey());
            if (record == null) {
                throw new KDBizException(ResManager.loadKDString("当前数据已经被删除，请点击刷新再重新勾选。", "ManualReconciliationOp_0", "fi-ict-opplugin"));
            }
            BigDecimal bal = record.getBigDecimal("amtbal");
            BigDecimal verify = amount.getValue();
            // The amount must be non-zero, have the balance's sign and not exceed it in size.
            // Example: a balance of -100 accepts -1 to -100, but refuses 0, any positive amount,
            // -150 or a missing amount.
            if (verify == null || verify.signum() == 0 || verify.signum() != bal.signum() || verify.abs().compareTo(bal.abs()) > 0) {
                throw new KDBizException(ResManager.loadKDString("%s 的勾稽金额须与未勾稽金额同号且不超过未勾稽金额。", "ManualReconciliationOp_1", "fi-ict-opplugin", record.getString("billno")));
            }
            // The records stay in the same order as the amounts map they are checked against.
            records.add(record);
        }
        // Each form entity gets its own check record over the same records and amounts, using that
        // entity's scheme and period.
        for (DynamicObject form : e.getDataEntities()) {
            DynamicObject checkRecord = CheckRecordService.check(CheckRecordService.CHECKTYPE_MANUAL,
                    form.getLong("verifyscheme.id"), form.getLong("period.id"), records.toArray(new DynamicObject[0]), amounts);
            // The remark comes from the operation variable, not from the form entity.
            checkRecord.set("remark", operateOption.getVariableValue("remark"));
            SaveServiceHelper.update(new DynamicObject[]{checkRecord});
        }
    }
}
