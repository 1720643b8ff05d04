/*
 * Modal progress form that runs the autoreconciliation operation once for each combination,
 * against the parent view's data entity, and returns the collected results. The opener puts the
 * combination list into a custom parameter. That parameter has the same key as the operation
 * option the list came from. afterBindData parses the list and executes one operation per
 * combination, updating the progress text after each. It then hands a list of ProgressResult to
 * the parent's close callback and closes itself. The no-difference form reuses showSchemesForm and
 * schemeNames.
 */
package kd.fi.ict.business.handle.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.util.ICTResManagerUtils;

/**
 * 自动对账进度界面：逐个对账组合执行自动对账操作，完成后把每个组合的结果返回给报表。
 */
public class AutoReconHandleIProgress extends AbstractFormPlugin {
    private static final String FORM_ID = "ict_autorecon_progress";
    private static final String OPERKEY_AUTORECON = "autoreconciliation";
    private static final String AUTO_SCHEME = "autoScheme";

    /**
     * 打开进度界面，对账组合取自操作参数 autoScheme
     */
    public static void showOpBatchForm(IFormView view, FormOperate operate, CloseCallBack closeCallBack) {
        showSchemesForm(view, FORM_ID, AUTO_SCHEME, operate, closeCallBack);
    }

    /**
     * 以模态打开一个逐组合执行的进度界面，对账组合取自操作参数 schemesParam，以同名自定义参数传入
     */
    static void showSchemesForm(IFormView view, String formId, String schemesParam, FormOperate operate, CloseCallBack closeCallBack) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The option value is passed on as it stands, so the caller must have stored a JSON array
        // of combination strings under this key for afterBindData to parse.
        param.setCustomParam(schemesParam, operate.getOption().getVariableValue(schemesParam));
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parent = getView().getParentView();
        String autoScheme = getView().getFormShowParameter().getCustomParam(AUTO_SCHEME);
        // Each element is one combination string whose first three comma fields are own org id,
        // opposite org id and scheme id.
        List<String> schemes = (List<String>) SerializationUtils.fromJsonString(autoScheme, List.class);
        // Every run operates on this same parent entity as its single object; only the autoScheme
        // option changes between runs.
        DynamicObject filter = parent.getModel().getDataEntity();
        List<ProgressResult> results = new ArrayList<>(schemes.size());
        getModel().setValue("progresstext", ICTResManagerUtils.getPgsAutoReconStart());
        for (String scheme : schemes) {
            // 每个组合单独执行，一个组合失败不影响其他组合
            OperateOption option = OperateOption.create();
            // Wrapping the single combination in a one-element list keeps the option in the same
            // JSON-array form this form was given.
            option.setVariableValue(AUTO_SCHEME, SerializationUtils.toJsonString(Collections.singletonList(scheme)));
            OperationResult result = OperationServiceHelper.executeOperate(OPERKEY_AUTORECON, parent.getEntityId(),
                    new DynamicObject[]{filter}, option);
            String[] names = schemeNames(scheme);
            // The format arguments are scheme name, own org name and opposite org name, in the
            // order schemeNames returns them.
            String msg = String.format(ICTResManagerUtils.getPgsAutoReconFinished(), names[0], names[1], names[2]);
            // On failure the operation's message is appended to the finished text, so the result
            // still names the combination that failed.
            results.add(new ProgressResult(result.isSuccess(), result.isSuccess() ? msg : msg + result.getMessage()));
            // Progress counts finished combinations; after the second of five the text is
            // formatted with 2 and 5.
            getModel().setValue("progresstext", String.format(ICTResManagerUtils.getPgsAutoReconStarted(), results.size(), schemes.size()));
        }
        // Results go to the parent before close so the parent's close callback receives them.
        getView().returnDataToParent(results);
        getView().close();
    }

    /**
     * 对账组合（本方组织,对方组织,方案,...）的方案、本方组织、对方组织名称
     */
    static String[] schemeNames(String scheme) {
        // Needs at least three comma fields whose ids parse as long, else Long.valueOf throws. For
        // "11,12,7" it returns the names of scheme 7, org 11 and org 12, in that order.
        String[] reconStr = scheme.split(",");
        return new String[]{name("ict_verifyscheme", reconStr[2]), name("bos_org", reconStr[0]), name("bos_org", reconStr[1])};
    }

    private static String name(String entity, String id) {
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "name", new QFilter("id", "=", Long.valueOf(id)).toArray());
        // When no row matches, the id text itself is used as the name.
        return obj == null ? id : obj.getString("name");
    }
}
