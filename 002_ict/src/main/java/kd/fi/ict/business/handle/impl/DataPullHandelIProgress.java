/*
 * Opens a modal progress form that runs a voucher pull and then closes itself. The filter travels
 * to the form as a JSON custom parameter, and the operation key as another. When the form binds
 * data, it rebuilds the filter, runs the pull synchronously and closes, which hands control to the
 * caller's close callback.
 */
package kd.fi.ict.business.handle.impl;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ict.business.intertrans.syndata.FilterParam;

/**
 * 抽取数据进度界面(initacct/pullacct/initcf/pullcf)：按所选组织与记账日期执行 DataHandleExecuter，
 * 完成后关闭；各组织账簿的错误由执行器存入缓存，列表在关闭回调中据此显示结果
 */
public class DataPullHandelIProgress extends AbstractFormPlugin {

    public static final String FORM_ID = "ict_datapullprogress";
    private static final String FILTER_PARAM = "filterparam";
    private static final String OP_KEY = "opkey";

    /**
     * The filter must serialize to JSON, and the callback given here is attached to the progress
     * form's close.
     */
    public static void showOpBatchForm(IFormView view, FilterParam filterParam, String opKey, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCustomParam(FILTER_PARAM, SerializationUtils.toJsonString(filterParam));
        parameter.setCustomParam(OP_KEY, opKey);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        FilterParam filterParam = SerializationUtils.fromJsonString(parameter.getCustomParam(FILTER_PARAM), FilterParam.class);
        String opKey = parameter.getCustomParam(OP_KEY);
        // A fresh string id generated for the pull log table only tags this run's log lines.
        new DataHandleExecuter(DB.genStringId("t_ict_pulldatalog"), filterParam, opKey).run();
        getView().close();
    }
}
