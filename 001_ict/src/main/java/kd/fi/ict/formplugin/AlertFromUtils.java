/*
 * Opens the remark and conversion dialogs as modal forms. Once one returns, it runs the matching
 * operation on the selected record ids and reports the outcome. The caller opens a dialog with its
 * own close callback, then passes the returned map to closedCallBack or closedConvertBack. These
 * fill the operation options from the map, execute nextperiod or convert on the given form key,
 * show a notification and refresh the view.
 */
package kd.fi.ict.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 弹出备注框(AlertFormPlugin)与折算框(ConvertFormPlugin)，并处理其返回值
 */
public class AlertFromUtils {

    public static final String ALERT_FORM = "ict_alertform";
    public static final String CONVERT_FORM = "ict_convertform";

    /**
     * 弹出备注框，返回 {operator, remark}
     */
    public static void openAlertFrom(IFormView view, CloseCallBack closeCallBack) {
        showModal(view, ALERT_FORM, ResManager.loadKDString("提交转下期备注", "AlertFromUtils_0", "fi-ict-formplugin"), closeCallBack);
    }

    /**
     * 弹出折算框，返回 {concurrency, exratetable}
     */
    public static void openConvert(IFormView view, CloseCallBack closeCallBack) {
        showModal(view, CONVERT_FORM, ResManager.loadKDString("现金流量折算", "AlertFromUtils_1", "fi-ict-formplugin"), closeCallBack);
    }

    private static void showModal(IFormView view, String formId, String title, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The title reaches the dialog only as the custom parameter "title".
        parameter.setCustomParam("title", title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * 备注框返回后：带备注提交转下期
     */
    public static void closedCallBack(IFormView view, String formKey, List<Long> ids, Map<String, String> returnMap) {
        OperateOption option = OperateOption.create();
        // remark is taken straight from the dialog's returned map, while isStrict is sent as the
        // fixed text "false".
        option.setVariableValue("remark", returnMap.get("remark"));
        option.setVariableValue("isStrict", "false");
        // The ids go in as an Object array of primary keys of the formKey entity.
        OperationResult result = OperationServiceHelper.executeOperate("nextperiod", formKey, ids.toArray(), option);
        showResult(view, result, ResManager.loadKDString("提交转下期成功。", "AlertFromUtils_2", "fi-ict-formplugin"));
    }

    /**
     * 折算框返回后：按折算币别与汇率表折算所选记录
     */
    public static void closedConvertBack(IFormView view, String formKey, List<Long> ids, Map<String, String> returnMap) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("concurrency", returnMap.get("concurrency"));
        option.setVariableValue("exratetable", returnMap.get("exratetable"));
        // Both option values come unchanged from the conversion dialog's map under the same keys.
        OperationResult result = OperationServiceHelper.executeOperate("convert", formKey, ids.toArray(), option);
        showResult(view, result, ResManager.loadKDString("折算成功。", "AlertFromUtils_3", "fi-ict-formplugin"));
    }

    private static void showResult(IFormView view, OperationResult result, String successMsg) {
        if (result.isSuccess()) {
            view.showSuccessNotification(successMsg);
        } else if (!result.getAllErrorInfo().isEmpty()) {
            view.showTipNotification(result.getAllErrorInfo().get(0).getMessage());
        } else {
            view.showTipNotification(result.getMessage());
        }
        // Refresh runs on success and on failure alike, so the view shows the state after the
        // operation either way.
        view.invokeOperation("refresh");
    }
}
