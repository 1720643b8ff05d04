/*
 * Opens a general-ledger voucher read-only in a new main tab from a link, or shows a tip when the
 * id is not positive or no such voucher exists.
 */
package kd.fi.ict.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证联查
 */
public class VoucherUtils {

    /**
     * 以查看状态打开一张凭证；凭证已不存在时提示
     */
    public static void hyperLinkSingleVoucher(long orgId, long voucherId, IFormView view) {
        // A non-positive id short-circuits before the existence query, so an id of 0 or below goes
        // straight to the tip.
        if (voucherId > 0 && QueryServiceHelper.exists("gl_voucher", voucherId)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(voucherId);
            parameter.setCustomParam("orgId", orgId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            view.showForm(parameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("您要读取的凭证数据在系统中不存在，可能已经被删除。",
                    "VoucherUtils_0", "fi-ict-business"));
        }
    }
}
