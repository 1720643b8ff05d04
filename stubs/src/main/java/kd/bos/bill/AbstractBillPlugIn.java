// Stand-in for the host platform: the base of a bill plug-in.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    /** Before an imported row is saved; an exception refuses the row with its message. */
    public void beforeImportData(BeforeImportDataEventArgs e) {
    }
}
