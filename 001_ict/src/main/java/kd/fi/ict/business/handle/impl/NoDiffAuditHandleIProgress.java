/*
 * Modal progress form that, for each combination, loads the unchecked and partly checked records
 * of the two orgs. When their signed balances cancel out, it checks them off together.
 * afterBindData drives the loop and the progress text. audit does the query, the sum and the
 * check, and turns each outcome, including a runtime exception inside its try block, into one
 * ProgressResult. Opening the form and resolving names come from AutoReconHandleIProgress.
 */
package kd.fi.ict.business.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.checkrecord.CheckRecordService;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.util.ICTResManagerUtils;

/**
 * 无差异勾稽进度界面：逐个对账组合取本方、对方未勾稽的记录，余额合计无差异时全部勾稽，完成后把每个组合的结果返回给报表。
 */
public class NoDiffAuditHandleIProgress extends AbstractFormPlugin {
    private static final String FORM_ID = "ict_nodiffaudit_progress";
    private static final String NODIFF_PARAM = "nodiffparam";

    /**
     * 打开进度界面，对账组合取自操作参数 nodiffparam
     */
    public static void showOpBatchForm(IFormView view, FormOperate operate, CloseCallBack closeCallBack) {
        AutoReconHandleIProgress.showSchemesForm(view, FORM_ID, NODIFF_PARAM, operate, closeCallBack);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String nodiffParam = getView().getFormShowParameter().getCustomParam(NODIFF_PARAM);
        List<String> schemes = (List<String>) SerializationUtils.fromJsonString(nodiffParam, List.class);
        List<ProgressResult> results = new ArrayList<>(schemes.size());
        getModel().setValue("progresstext", ICTResManagerUtils.getPgsNoDiffAuditStart());
        for (String scheme : schemes) {
            results.add(audit(scheme));
            getModel().setValue("progresstext", String.format(ICTResManagerUtils.getPgsNoDiffAuditStarted(), results.size(), schemes.size()));
        }
        getView().returnDataToParent(results);
        getView().close();
    }

    /**
     * 勾稽一个组合：本方组织,对方组织,方案,币别,交易类型,期间
     */
    private ProgressResult audit(String scheme) {
        // Resolved before the try block because the catch branch also formats its message with
        // these names.
        String[] names = AutoReconHandleIProgress.schemeNames(scheme);
        try {
            String[] reconStr = scheme.split(",");
            // Both org ids go into both the org and oporg filters, so records from either side of
            // the pair load: orgs 11 and 12 match rows 11→12 as well as 12→11.
            List<Long> orgs = Arrays.asList(Long.valueOf(reconStr[0]), Long.valueOf(reconStr[1]));
            long schemeId = Long.parseLong(reconStr[2]);
            long periodId = Long.parseLong(reconStr[5]);
            // Field 4 chooses the entity: the cash-flow transaction type reads cash-flow records,
            // and any other value reads account records.
            String entity = TransactionType.CASH_FLOW.getTransactionType().equals(reconStr[4]) ? "ict_relcfrecord" : "ict_relacctrecord";
            QFilter filter = new QFilter("org", "in", orgs);
            filter.and(new QFilter("oporg", "in", orgs));
            filter.and(new QFilter("reconscheme", "=", schemeId));
            filter.and(new QFilter("currency", "=", Long.valueOf(reconStr[3])));
            filter.and(new QFilter("period", "=", periodId));
            // Fully checked records are excluded; only the NONE and PART_CHECK statuses take part.
            filter.and(new QFilter("status", "in", Arrays.asList(CheckStatus.NONE.getValue(), CheckStatus.PART_CHECK.getValue())));
            List<DynamicObject> records = new ArrayList<>();
            BigDecimal diff = BigDecimal.ZERO;
            Map<Object, BigDecimal> amounts = new HashMap<>();
            // Records come sorted by id, loaded with id plus the fields CheckRecordService lists
            // for the entity.
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id," + CheckRecordService.getRecordFields(entity),
                    filter.toArray(), "id")) {
                BigDecimal bal = record.getBigDecimal("amtbal");
                // Zero-balance rows are skipped entirely: they neither enter the check nor add to
                // the sum.
                if (bal.signum() != 0) {
                    records.add(record);
                    // Holds each record's balance as stored, not sign-adjusted, keyed by primary
                    // key, and is passed to check with the records.
                    amounts.put(record.getPkValue(), bal);
                    // 借方为正、贷方为负
                    diff = diff.add("-1".equals(record.getString("dc")) ? bal.negate() : bal);
                }
            }
            // If no open record has a non-zero balance, the result is a failure rather than a
            // check of nothing.
            if (records.isEmpty()) {
                return new ProgressResult(false, String.format(ICTResManagerUtils.getPgsNoDiffAuditNotData(), names[0], names[1], names[2]));
            }
            if (diff.signum() != 0) {
                return new ProgressResult(false, String.format(ICTResManagerUtils.getPgsNoDiffAuditAmtNE(), names[0], names[1], names[2]));
            }
            // Reached only when the signed sum is zero; signum ignores scale, so a sum of 0.00
            // counts as zero.
            CheckRecordService.check(CheckRecordService.CHECKTYPE_NODIFF, schemeId, periodId, records.toArray(new DynamicObject[0]), amounts);
            return new ProgressResult(true, String.format(ICTResManagerUtils.getPgsNoDiffAuditFinished(), names[0], names[1], names[2]));
        } catch (RuntimeException ex) {
            return new ProgressResult(false, String.format(ICTResManagerUtils.getPgsNoDiffAuditError(), names[0], names[1], names[2], ex.getMessage()));
        }
    }
}
