/*
 * Shows a remark dialog whose title comes from the "title" custom parameter when its data is
 * created. A click on barconfirm checks that a remark was entered, then hands an operator tag and
 * the remark back to the parent form and closes the dialog.
 */
package kd.fi.ict.formplugin.manualrelverigy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AlertFormPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // Registering here is what routes clicks on the barconfirm item to click below.
        this.addClickListeners("barconfirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String title = (String) this.getView().getFormShowParameter()
                .getCustomParam("title");
        this.getView().setFormTitle(new LocaleString(title));

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //确定按钮
        if ("barconfirm".equals(key)) {
            String remark = (String) this.getModel().getValue("remark");
            // An empty remark stops here with an error notice, so the dialog stays open and
            // nothing goes back to the parent.
            if (StringUtils.isEmpty(remark)) {
                this.getView().showErrorNotification(ResManager.loadKDString("备注不能为空。",
                        "ToleranceFrom_01", "fi-ict-formplugin"));
                return;
            }
            this.returnDataToParent("confirm");
        }
    }

    /**
     * The parent receives a map with the keys operator and remark. The view closes right after
     * returning, so everything the parent needs must already be in the map.
     */
    public void returnDataToParent(String operator) {
        Map<String, String> para = new HashMap<>();
        IFormView view = this.getView();
        para.put("operator",operator);
        para.put("remark",(String) this.getModel().getValue("remark"));
        view.returnDataToParent(para);
        view.close();
    }
}
