// Stand-in for the host platform: the open forms, their opening and closing, and the record of what the user sees.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Forms {
    /** The open forms, the top one last. */
    public static final List<FormView> OPEN = new ArrayList<>();
    /** What the user saw since the runner last printed it. */
    public static final List<String> LOG = new ArrayList<>();
    private static int pages;

    private Forms() {
    }

    public static void reset() {
        OPEN.clear();
        LOG.clear();
    }

    public static FormView top() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return OPEN.get(OPEN.size() - 1);
    }

    /** Shows a form (a list for a ListShowParameter) over its parent, with its plug-ins' opening events. */
    public static FormView show(FormShowParameter param, FormView parent) {
        param.setPageId("page" + (++pages));
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        FormView view = param instanceof ListShowParameter ? new ListView((ListShowParameter) param, parent)
                : "report".equals(EntityMeta.get(param.getFormId()).json.getString("type"))
                ? new ReportView(param, parent, param.getFormId()) : new FormView(param, parent, param.getFormId());
        OPEN.add(view);
        view.open();
        return view;
    }

    /** Closes a form: beforeClosed, then the parent plug-in named by the close callback hears it with the returned data. */
    public static void close(FormView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(before));
        if (before.isCancel() || !OPEN.remove(view)) {
            return;
        }
        view.log(view.getReturnData() == null || view.getReturnData() instanceof kd.bos.entity.datamodel.ListSelectedRowCollection
                ? "closed" : "closed, returns " + com.alibaba.fastjson.JSON.toJSONString(view.getReturnData()));
        CloseCallBack cb = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (cb == null || parent == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, cb.getActionId(), view.getReturnData());
        for (AbstractFormPlugin p : new ArrayList<>(parent.getPlugins())) {
            if (cb.getPlugin() != null ? cb.getPlugin() == p : cb.getClassName().equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        }
    }

    /** Runs an entity's operation on objects, as the form's invokeOperation does. */
    public static OperationResult operate(String key, String entityId, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(key, entityId, objects, option);
    }
}
