/*
 * Opens a manual reconciliation form for a single row of an auto reconciliation report. There are
 * two entry points: the handrecon toolbar button and a click on a reconresult cell. Each first
 * stores in the page cache which entry was used, and itemBtnShowManualReconciliationForm reads
 * that flag back to choose the row from either the selection or the focused row. The row is then
 * validated and the user's permission on its own org is checked. Finally the row and the query
 * period are converted into a ManualRelQueryParam and passed as JSON to the
 * ict_manual_reconciliation form. A "checklockaction" confirmation answered Yes releases a lock
 * and reruns the same flow.
 */
package kd.fi.ict.report;

import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ict.business.opservice.manualrelverigy.autoclick.ManualRelQueryParam;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.enums.TransactionType;

public class AutoReconciliationFormRptCheckCross extends AbstractReportFormPlugin {
    private static final String REPORT_LIST_AP = "reportlistap";
    /**
     * Clicking a cell in this column is the cell-click entry point.
     */
    private static final String RECON_RESULT = "reconresult";
    /**
     * Serves both as the toolbar item key and as the page cache key that holds the entry-point
     * flag.
     */
    private static final String BAR_HANDRECON = "handrecon";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        ReportList rptList = this.getView().getControl(REPORT_LIST_AP);
        // Only clicks on reconresult react. The flag is set to false before the shared method runs
        // because that method reads it to choose the row.
        rptList.addHyperClickListener(evt -> {
            String clickFieldName = evt.getFieldName();
            if (RECON_RESULT.equals(clickFieldName)) {
                //记录手动对账入口客户端类型
                setHandReconClientType(false);
                itemBtnShowManualReconciliationForm();
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BAR_HANDRECON:
                //手动对账操作
                setHandReconClientType(true);
                itemBtnShowManualReconciliationForm();
                break;
        }
    }

    /**
     * 手动对账入口
     */
    public void itemBtnShowManualReconciliationForm() {
        ReportList control = this.getView().getControl(REPORT_LIST_AP);
        DynamicObject rowData;
        // With select-all active, rows are fetched from 0 to the row count, and the fetch must
        // yield exactly one row. Otherwise the first selected index is used, so with several
        // selected rows only the first is reconciled.
        if (getHandReconClientType()) {
            if (control.getEntryState().isSelectAllRows()) {
                DynamicObjectCollection dynColl = control.getReportModel().getRowData(0, control.getReportModel().getRowCount(), true);
                if (dynColl.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行手工对账。", "AutoReconciliationFormRptCheckCross_0",
                            "fi-ict-formplugin", new Object[0]));
                    return;
                }
                rowData = dynColl.get(0);
            } else {
                int[] selectRows = control.getEntryState().getSelectedRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择对账数据。", "AutoReconciliationFormRptCheckCross_7",
                            "fi-ict-formplugin", new Object[0]));
                    return;
                }
                rowData = control.getReportModel().getRowData(selectRows[0]);
            }
        } else {//直接点击结果
            // The cell-click path uses the grid's focus row and ignores the selection.
            int[] selectRows = new int[]{control.getEntryState().getFocusRow()};
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对账数据。", "AutoReconciliationFormRptCheckCross_7",
                        "fi-ict-formplugin", new Object[0]));
                return;
            }
            rowData = control.getReportModel().getRowData(selectRows[0]);
        }
        //行数据为空时提示
        if (Objects.isNull(rowData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行手工对账。", "AutoReconciliationFormRptCheckCross_0",
                    "fi-ict-formplugin", new Object[0]));
            return;
        }
        // validate shows its own tip before it returns false.
        if (!validate(rowData)) {
            return;
        }
        //打开对账表单
        showManualReconciliationForm(rowData);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        // A Yes answer force-releases the distributed lock named by the page-cached key and drops
        // that key from the book cache. It then reruns the entry with the flag still stored in the
        // page cache. Any other answer leaves the lock in place.
        if ("checklockaction".equals(actionId)) {
            String result = messageBoxClosedEvent.getResultValue();
            if ("Yes".equals(result)) {
                String key = this.getView().getPageCache().get("checklockkey");
                DLock.forceUnlock(new String[]{key});
                // 删除缓存
                DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
                cache.remove(key);
                itemBtnShowManualReconciliationForm();
            }
        }
    }

    /**
     * 展示相关交易对账页面
     */
    private void showManualReconciliationForm(DynamicObject rowData) {
        //校验权限
        int permission = PermissionServiceHelper.checkPermission(
                Long.parseLong(RequestContext.get().getUserId()),
                rowData.getLong("ownorg.id"),
                "ict",
                "ict_auto_reconc_report",
                "1QGF9Y82VI+6"
        );
        // A result of 0 stops the flow before the form opens. The check reads ownorg.id from the
        // row, which is why validate must run before this method.
        if (permission == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有“内部交易对账”的“手工对账”操作的功能权限。",
                            "AutoReconFormRpt_0",
                            "fi-ict-formplugin",
                            new Object[0])
            );
            return;
        }
        // The whole row context is sent as the "autoParam" custom parameter, a JSON string of the
        // ManualRelQueryParam.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ict_manual_reconciliation");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("autoParam", SerializationUtils.toJsonString(paramConvert(rowData)));
        this.getView().showForm(showParameter);
    }

    /**
     * The book type is the account book type whose accounttype is "1". If the report filter has no
     * period, the period id falls back to 0 and the parameter is returned with only the book type
     * set.
     */
    private ManualRelQueryParam paramConvert(DynamicObject rowData) {
        ManualRelQueryParam toManualRelParam = new ManualRelQueryParam();
        // 账簿类型id
        DynamicObject accountBookType = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_accountbookstype",
                "id",
                new QFilter("accounttype", "=", "1").toArray()
        );
        toManualRelParam.setBooktypeId(accountBookType.getLong("id"));
        ReportQueryParam queryParam = getQueryParam();
        long periodId = Optional.ofNullable(queryParam.getFilter().getDynamicObject("period")).map(x -> x.getLong("id")).orElse(0L);
        if (periodId == 0) {
            return toManualRelParam;
        }
        toManualRelParam.setPeriodId(periodId);
        // These casts and the scheme lookup below rely on validate having confirmed that ownorg,
        // opporg and scheme are non-null.
        toManualRelParam.setOwnorgId((Long) rowData.getDynamicObject("ownorg").getPkValue());
        toManualRelParam.setOppoorgId((Long) rowData.getDynamicObject("opporg").getPkValue());

        // 对账方案
        DynamicObject scheme = rowData.getDynamicObject("scheme");
        toManualRelParam.setSchemeId(scheme.getLong("id"));
        String showType = scheme.getString("transactiontype");
        // A scheme whose transaction type equals the cash-flow code opens with the "type_cf" show
        // type; every other scheme gets "type_acc".
        if(TransactionType.CASH_FLOW.getTransactionType().equals(showType)){
            toManualRelParam.setShowType("type_cf");
        }else{
            toManualRelParam.setShowType("type_acc");
        }

        toManualRelParam.setCurrencyId((Long) rowData.getDynamicObject("currency").getPkValue());
        return toManualRelParam;
    }


    /**
     * Checks run in this order: already balanced (reconresult "1"), own org, opposite org, then
     * scheme. The first failure shows one tip and returns false.
     */
    public boolean validate(DynamicObject rowData) {
        IReportView view = getView();

        if ("1".equals(rowData.getString("reconresult"))) {
            view.showTipNotification(ResManager.loadKDString("该数据已经对平，无须手工对账。",
                    "AutoReconciliationFormRptCheckCross_1", "fi-ict-formplugin", new Object[0]));
            return false;
        }

        if (null == rowData.getDynamicObject("ownorg")) {
            view.showTipNotification(ResManager.loadKDString("该数据本方组织为空。", "AutoReconciliationFormRptCheckCross_2",
                    "fi-ict-formplugin", new Object[0]));
            return false;
        }
        if (null == rowData.getDynamicObject("opporg")) {
            view.showTipNotification(ResManager.loadKDString("该数据对方组织为空。", "AutoReconciliationFormRptCheckCross_3",
                    "fi-ict-formplugin", new Object[0]));
            return false;
        }
        if (null == rowData.getDynamicObject("scheme")) {
            view.showTipNotification(ResManager.loadKDString("该数据对账方案为空。", "AutoReconciliationFormRptCheckCross_6",
                    "fi-ict-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Stores the entry point as the text "true" or "false".
     */
    private void setHandReconClientType(boolean state) {
        this.getView().getPageCache().put(BAR_HANDRECON, String.valueOf(state));
    }

    /**
     * Anything other than exactly "true", including a missing entry, counts as the cell-click
     * entry.
     */
    private boolean getHandReconClientType() {
        return String.valueOf(true).equals(this.getView().getPageCache().get(BAR_HANDRECON));
    }
}
