/*
 * Runs a dialog that asks for a conversion currency and an exchange rate table and hands both ids
 * back to the form that opened it. On creation the dialog takes its title from the "title" custom
 * parameter. A click on "btnok" checks both fields. If either is empty it raises a business error.
 * Otherwise it returns the ids and closes.
 */
package kd.fi.ict.formplugin.convert;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConvertFormPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click never receives the "btnok" event, so the dialog could
        // not confirm.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String title = (String)this.getView().getFormShowParameter().getCustomParam("title");
        this.getView().setFormTitle(new LocaleString(title));
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            DynamicObject concurrency = (DynamicObject)this.getModel().getValue("concurrency");
            DynamicObject exratetable = (DynamicObject)this.getModel().getValue("exratetable");
            // Both values are required. Raising the exception aborts the click, so the dialog
            // stays open with its input intact.
            if (concurrency != null && exratetable != null) {
                this.returnDataToParent(concurrency, exratetable);
            } else {
                throw new KDBizException(ResManager.loadKDString("折算币别与汇率表都不允许为空。", "ConvertFromPlugin_0", "fi-ict-formplugin"));
            }
        }

    }

    private void returnDataToParent(DynamicObject concurrency, DynamicObject exratetable) {
        Map<String, String> para = new HashMap();
        IFormView view = this.getView();
        para.put("concurrency", concurrency.getString("id"));
        para.put("exratetable", exratetable.getString("id"));
        // The parent gets a map with keys "concurrency" and "exratetable", each holding the
        // record's id as a string. Returning happens before close so the data is attached while
        // the view still exists.
        view.returnDataToParent(para);
        view.close();
    }
}
