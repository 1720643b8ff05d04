/*
 * Runs a report form whose filter asks for own organizations, counterpart organizations, a period
 * type, a period and reconciliation schemes. It validates those filters before each query and
 * narrows every picker to values that fit the current selections. When one of the two batch
 * operations is clicked, it cancels the standard operation and turns the selected rows into
 * comma-joined strings, one per unordered organization pair. It passes those strings to a progress
 * form and, when that form closes, converts the returned results into one operation summary and
 * refreshes the report. A hidden toolbar button, shown only after a Shift+M key event,
 * force-releases the share lock for one selected row.
 */
package kd.fi.ict.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.business.handle.impl.AutoReconHandleIProgress;
import kd.fi.ict.business.handle.impl.NoDiffAuditHandleIProgress;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.ListFilterUtils;
import kd.fi.ict.util.PermissonType;

/**
 * @Desc: 自动对账报表
 */
public class AutoReconFormRpt extends AbstractReportFormPlugin {
    /**
     * Filter field key for the multi-select scheme picker. verifyQuery reads it from the query
     * filter, and the scheme F7 listener uses the same literal.
     */
    private final static String RECONSCHEME = "reconscheme";
    private final static String PERIOD = "period";
    /**
     * Operation key for the batch auto-reconciliation. It is also used as the CloseCallBack action
     * id, so closedCallBack can tell which progress form has closed.
     */
    private final static String OPERKEY_AUTORECON = "autoreconciliation";
    /**
     * The next three keys name columns of a report row. selectRowFieldJoin reads them as long ids.
     */
    private final static String OWNORG_ID = "ownorg_id";
    private final static String OPPORG_ID = "opporg_id";
    private final static String CURRENCY_ID = "currency_id";
    /**
     * Report column that holds a scheme object rather than an id. Its "id" and "transactiontype"
     * values are read from it.
     */
    private final static String SCHEME = "scheme";
    private final static String TRANSACTIONTYPE = "transactiontype";
    /**
     * Operation key for the no-difference audit. It is handled like the auto-reconciliation key,
     * but uses its own option variable and progress handler.
     */
    private final static String OPERKEY_NODIFFAUDIT = "nodiffaudit";
    private final static Log logger = LogFactory.getLog(AutoReconFormRpt.class);


    @Override
    public void initialize() {
        super.initialize();
        // Attaches a second plugin to the same view, so both plugins receive this form's events.
        getView().addPlugin(new AutoReconciliationFormRptCheckCross());
        setShortCuts();
    }

    /**
     * Builds a one-element array wrapped in another array and sends it to the client through the
     * "setShortCuts" action. This registers a keyUp shortcut for shift+m, and customEvent handles
     * the key string that comes back.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        super.customEvent(e);
        // The event arguments arrive as a plain string. Only an exact match on the shortcut string
        // below has any effect.
        String key = e.getEventArgs();
        // Shift+M
        if ("[16,77]".equals(key)) {
            // Shows the lock-release button that afterCreateNewData hides. Nothing in this plugin
            // hides it again afterwards.
            this.getView().setVisible(Boolean.TRUE, "releaselock");
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();

        // Only the lock-release item is handled here. The batch operations come through
        // beforeDoOperation instead.
        if ("releaselock".equals(itemKey)) {
            this.releaseShareLock();
        }
    }


    /**
     * 释放锁
     */
    private void releaseShareLock() {
        DynamicObjectCollection selectRowData = this.getSelectRowData();
        // The lock key is built from a single row, so zero rows or several rows are rejected
        // before anything is released.
        if (selectRowData.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行操作。", "AutoReconFormRpt_6", "fi-ict-formplugin", new Object[0]));
            return;
        }

        // One row yields exactly one string from selectRowFieldJoin. Fields 0 to 4 are own org,
        // counterpart org, scheme, currency and transaction type; field 5, the period, is not used
        // here.
        List<String> joinedRows = selectRowFieldJoin(selectRowData);
        for (final String joinedRow : joinedRows) {
            final String[] reconStr = joinedRow.split(",");
            String orgId = reconStr[0];
            String oppOrgId = reconStr[1];
            String schemeId = reconStr[2];
            String currencyId = reconStr[3];
            String transactionType = reconStr[4];
            // The key prefix comes from the row's transaction type. Note that the constructor
            // takes the currency id before the scheme id, which is the reverse of their order in
            // the joined string.
            final OperatorLockKey opLockKey = new OperatorLockKey(LockKey.getLockKeyByTransactionType(transactionType),
                    Long.valueOf(orgId), Long.valueOf(oppOrgId), Long.valueOf(currencyId), Long.valueOf(schemeId));
            final IShareLock shareLock = IShareLock.create();
            // forceRelease frees the lock no matter who holds it. That is why the button stays
            // hidden until the shortcut is pressed.
            shareLock.forceRelease(opLockKey.getLockKey());
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AutoReconFormRpt_5", "fi-ict-formplugin", new Object[0]));
        }
    }


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        // The order is: toolbar clicks first, then the permission filter on the org picker, the
        // period type picker, the period picker and the scheme picker. After that come the two
        // cross-filters between org and oporg below.
        addItemClickListeners("toolbarap");
        this.orgAddBeforeF7SelectListener("org", Boolean.TRUE);
        this.periodTypeAddBeforeF7SelectListener();
        this.periodAddBeforeF7SelectListener();
        f7ReconschemeListener();

        BasedataEdit thisOrgEdit = (BasedataEdit) this.getView().getControl("org");
        // This is a second listener on the org picker, in addition to the permission listener from
        // orgAddBeforeF7SelectListener. Both listeners add to the same filter list, so an org must
        // pass the permission filter and also not appear in the id set that ICTUtils.getChildOrgId
        // returns for the chosen counterpart orgs.
        thisOrgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The filter list can be null when the picker opens, so a new list is created and
            // stored back on the parameter before the filter is added to it.
            if (null == filters) {
                filters = new ArrayList<>(1);
                param.getListFilterParameter().setQFilters(filters);
            }
            DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("oporg");
            // Each multi-basedata entry wraps the real org in its "fbasedataid" object, so the org
            // id is read from there.
            List<Long> org = orgCol.parallelStream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            Set<Long> childOrgId = ICTUtils.getChildOrgId(new HashSet<>(org), true);
            filters.add(new QFilter("id", "not in", childOrgId));
        });


        BasedataEdit opOrgEdit = (BasedataEdit) this.getView().getControl("oporg");
        // The counterpart picker is limited to orgs that already share an open record with the
        // chosen own orgs. For example, if own org 100 has an unreconciled record against org 200,
        // then 200 (and 100 itself) become selectable.
        opOrgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            if (null == filters) {
                filters = new ArrayList<>(1);
                param.getListFilterParameter().setQFilters(filters);
            }
            DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
            List<Long> org = orgCol.parallelStream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            Set<Long> childOrgId = ICTUtils.getChildOrgId(new HashSet<>(org), true);
            //1.查询关联交易会计/关联交易财务记录，状态为未对账/部分对账中 的 本方/对方组织。 作为为对方组织
            QFilter filterOrg = new QFilter("org", "in", childOrgId).or("oporg", "in", childOrgId);
            // Only records whose status is NONE or PART_CHECK count, so pairs that are fully
            // reconciled do not offer a counterpart.
            QFilter filterStatus = new QFilter("status", "in", new String[]{CheckStatus.NONE.getValue(), CheckStatus.PART_CHECK.getValue()});
            DataSet oppOrgAccSet = QueryServiceHelper
                    .queryDataSet(this.getClass().getName() + ".queryORecordSet", "ict_relacctrecord", "org,oporg",
                            new QFilter[]{filterStatus, filterOrg}, null).distinct();
            DataSet oppOrgCFSet = QueryServiceHelper
                    .queryDataSet(this.getClass().getName() + ".queryORecordSet", "ict_relcfrecord", "org,oporg",
                            new QFilter[]{filterStatus, filterOrg}, null).distinct();
            // The two queries over the two record entities are merged, and duplicate org/oporg
            // pairs are collapsed, before the rows are read.
            DataSet oppOrgList = oppOrgAccSet.union(oppOrgCFSet).distinct().groupBy(new String[]{"org", "oporg"}).finish().distinct();
            Set<Long> orglist = new HashSet<>(5);
            // Both columns are collected because the earlier filter matched the chosen orgs on
            // either side of a record.
            for (Row row : oppOrgList) {
                orglist.add(row.getLong("org"));
                orglist.add(row.getLong("oporg"));
            }
            // The three DataSets are closed only after the loop has finished reading rows from the
            // union.
            oppOrgList.close();
            oppOrgAccSet.close();
            oppOrgCFSet.close();
            filters.add(new QFilter("id", "in", orglist));
        });
    }

    private void orgAddBeforeF7SelectListener(final String org, final Boolean isIncludeUnit) {
        BasedataEdit orgEdit = (BasedataEdit) this.getControl(org);
        // The allowed ids are looked up every time the picker opens, so they reflect the user's
        // current VIEW permission for this form's entity. The filter is appended to the list that
        // the picker already has.
        orgEdit.addBeforeF7SelectListener(evt -> {
            // 设置核算组织过滤条件
            final List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), isIncludeUnit, PermissonType.VIEW);
            ListShowParameter listShow = (ListShowParameter) evt.getFormShowParameter();
            listShow.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
        });
    }

    /**
     * 期间类型 F7过滤
     */
    private void periodTypeAddBeforeF7SelectListener() {
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("periodtype");
        orgEdit.addBeforeF7SelectListener(evt -> {
            // Period types are taken from the account books of the selected orgs, after those orgs
            // are expanded through ICTUtils.getChildOrgId. Changing the orgs changes the list on
            // the next open.
            DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
            List<Long> org = orgCol.parallelStream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            Set<Long> childOrgId = ICTUtils.getChildOrgId(new HashSet<>(org), true);
            final Set<Long> periodTypeByOrgs = AccSysUtil.getPeriodTypeByAccountBookOrgs(childOrgId);

            // 设置期间类型过滤条件
            ListShowParameter listShow = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShow.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", periodTypeByOrgs));
        });
    }

    private void periodAddBeforeF7SelectListener() {
        final BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(evt -> {
            final DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
            // When no period type is chosen, the id 0 is used in the filter instead of dropping
            // it, so the period picker still gets a periodtype condition.
            Long pkValue = Optional.ofNullable(periodType).map(v -> v.getLong("id")).orElse(0L);

            // 设置期间过滤条件
            ListShowParameter listShow = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShow.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("periodtype", "=", pkValue));

            // The period already chosen is passed on as the selected row, so the picker opens with
            // it highlighted.
            DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
            if (periodObj != null) {
                listShow.setSelectedRow(periodObj.getPkValue());
            }
        });
    }


    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String key = e.getProperty().getName();

        switch (key) {
            case "org":
                // 根据组织设置默认的期间类型
                ListFilterUtils.setPeriodTypeDefaultValue(this.getView(), "org");
                break;

            case "periodtype":
                // A period belongs to one period type, so the period is cleared whenever the
                // period type changes. This stops a period of the old type from staying in the
                // filter.
                this.getModel().setValue("period", null);
                break;

            default:
                break;
        }
    }


    @Override
    public void afterCreateNewData(final EventObject e) {

        // The org of the current request is the starting candidate for the default org.
        long defId = RequestContext.get().getOrgId();
        List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), Boolean.FALSE, PermissonType.VIEW);
        if (orgList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有有权限的组织，请先分配权限。", "AutoReconciliationFormRpt_0", "fi-ict-formplugin", new Object[0]));
        } else {
            // The login org is the default when the user may view it, otherwise the first
            // permitted org.
            if (!orgList.contains(defId)) {
                defId = orgList.get(0);
            }
            // The org field is multi-select, so the single default id is set as an array.
            this.getModel().setValue("org", new Long[]{defId});
            setPeriodTypeDefValue(defId);
        }
        // The lock-release button starts out hidden. The Shift+M handler in customEvent is what
        // shows it.
        this.getView().setVisible(Boolean.FALSE, "releaselock");
    }

    private void setPeriodTypeDefValue(final long defId) {
        // Period types are taken from the set that ICTUtils.getChildOrgId returns for the default
        // org. Only the first id the set's iterator yields is used, and nothing is set when the
        // set is null or empty.
        Set<Long> childOrgId = ICTUtils.getChildOrgId(new HashSet<>(Collections.singletonList(defId)), true);
        Set<Long> periodTypeByOrgs = AccSysUtil.getPeriodTypeByOrgs(childOrgId);
        if (Objects.nonNull(periodTypeByOrgs) && periodTypeByOrgs.size() > 0) {
            this.getModel().setValue("periodtype", periodTypeByOrgs.iterator().next());
        }
    }

    @Override
    public boolean verifyQuery(final ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection org = filterInfo.getDynamicObjectCollection("org");
        if (null == org || org.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "AutoReconciliationFormRpt_1", "fi-ict-formplugin", new Object[0]));
            return false;
        }

        if (filterInfo.getLong("periodtype") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "AutoReconciliationFormRpt_4", "fi-ict-formplugin", new Object[0]));
            return false;
        }

        if (filterInfo.getLong("period") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择对账期间。", "AutoReconciliationFormRpt_3", "fi-ict-formplugin", new Object[0]));
            return false;
        }
        // Choosing no counterpart org is allowed. An empty collection is used instead so the id
        // loops below still work.
        DynamicObjectCollection oporg = filterInfo.getDynamicObjectCollection("oporg");

        if (null == oporg || oporg.isEmpty()) {
            oporg = new DynamicObjectCollection();
        }

        DynamicObjectCollection reconscheme = filterInfo.getDynamicObjectCollection(RECONSCHEME);

        if (reconscheme == null || reconscheme.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择对账方案。", "AutoReconciliationFormRpt_5", "fi-ict-formplugin", new Object[0]));
            return false;
        }
        // Schemes of the two kinds cannot be reconciled in one query. See checkScheme for how the
        // kinds are told apart.
        if (this.checkScheme(reconscheme)) {
            getView().showTipNotification(ResManager.loadKDString("对账方案包含科目和现金流量两种不同类型，请重新选择。", "AutoReconciliationFormRpt_7", "fi-ict-formplugin", new Object[0]));
            return false;
        }
        // Only account books of the main book type take part in the period type check.
        final long bookTypeId = AccSysUtil.getMainBookType().getLong("id");
        List<Long> orgIds = new ArrayList<>(org.size() + oporg.size());

        for (final DynamicObject obj : org) {
            orgIds.add(obj.getLong("id"));
        }
        for (final DynamicObject obj : oporg) {
            orgIds.add(obj.getLong("id"));
        }

        QFilter fbt = new QFilter("bookstype", "=", bookTypeId);
        QFilter forgIds = new QFilter("org", "in", orgIds);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,periodtype,basecurrency", new QFilter[]{fbt, forgIds});
        final Set<Long> periodTypeIds = new HashSet<>(5);

        for (DynamicObject book : books) {
            periodTypeIds.add(book.getLong("periodtype"));
        }
        // Books of all own and counterpart orgs must share a single period type. For example, if
        // org 100's book uses period type 10 and org 200's uses 11, the set is {10, 11}, its size
        // is 2 and the query is refused. When no books are found the set is empty and the check
        // passes.
        if (periodTypeIds.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("对方组织和本方组织的期间类型不一致，不允许对账。", "AutoReconciliationFormRpt_6", "fi-ict-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Returns true when the chosen schemes mix the two kinds. Any scheme whose transaction type is
     * not CASH_FLOW counts as the "1" kind. For example, one CASH_FLOW scheme plus one of any
     * other type gives {"2", "1"}, a size of 2, and so true. A single scheme, or several of the
     * same kind, gives false.
     */
    private boolean checkScheme(final DynamicObjectCollection reconscheme) {
        HashSet<String> schemeMap = new HashSet<>();
        for (DynamicObject scheme : reconscheme) {
            String type = scheme.getString(TRANSACTIONTYPE);
            if (TransactionType.CASH_FLOW.getTransactionType().equals(type)) {
                schemeMap.add("2");//1科目 2现金流量
            } else {
                schemeMap.add("1");
            }
        }
        if (schemeMap.size() > 1) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeQuery(final ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 查询后默认选中报表全部行
        ReportList control = (ReportList) this.getView().getControl("reportlistap");
        control.setSelectedAll(Boolean.TRUE);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        ReportList control = (ReportList) this.getView().getControl("reportlistap");
        switch (operateKey) {

            case OPERKEY_AUTORECON:
                // When select-all is on, any row count passes this check. Otherwise an empty index
                // array shows the tip and cancels, and the break leaves the switch before
                // beforeDoOperationParam is called.
                if (!control.getEntryState().isSelectAllRows()) {
                    int[] selectRows = control.getEntryState().getSelectedRows();
                    if (selectRows.length <= 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一行数据进行自动对账。", "AutoReconFormRpt_3", "fi-ict-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                }
                // The batch form is opened here, and then the standard operation is always
                // cancelled. The actual work goes through the progress form and closedCallBack.
                this.beforeDoOperationParam(operate);
                args.setCancel(true);
                break;
            case OPERKEY_NODIFFAUDIT:
                // Same selection guard as for auto-reconciliation, with its own tip text.
                if (!control.getEntryState().isSelectAllRows()) {
                    int[] selectRows = control.getEntryState().getSelectedRows();
                    if (selectRows.length <= 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择至少一行数据进行无差异勾稽。", "AutoReconFormRpt_4", "fi-ict-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                }
                this.beforeDoOperationParam(operate);
                args.setCancel(true);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Only the auto-reconciliation key is reported and refreshed here. Results of the
        // no-difference audit are handled in closedCallBack.
        if (OPERKEY_AUTORECON.equals(operateKey)) {
            if (opResult.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("自动对账完成。", "AutoReconFormRpt_1", "fi-ict-formplugin", new Object[0]));
            } else {
                getView().showErrorNotification(opResult.getMessage());
            }
            getView().invokeOperation("refresh");
        }

    }

    private void beforeDoOperationParam(final FormOperate operate) {
        DynamicObjectCollection dynColl = getSelectRowData();
        // A second guard on the rows that were actually loaded. With select-all set on an empty
        // report, no rows come back even though beforeDoOperation let the operation through.
        if (dynColl.size() == 0) {
            if (OPERKEY_AUTORECON.equals(operate.getOperateKey())) {
                getView().showTipNotification(ResManager.loadKDString("请选择至少一行数据进行自动对账。", "AutoReconFormRpt_3", "fi-gl-formplugin", new Object[0]));
                return;
            } else if (OPERKEY_NODIFFAUDIT.equals(operate.getOperateKey())) {
                getView().showTipNotification(ResManager.loadKDString("请选择至少一行数据进行无差异勾稽。", "AutoReconFormRpt_4", "fi-gl-formplugin", new Object[0]));
                return;
            }
            return;
        }
        this.batchAutoRecon(operate, dynColl);
    }

    /**
     * 获取界面选中行
     */
    private DynamicObjectCollection getSelectRowData() {
        ReportList control = (ReportList) this.getView().getControl("reportlistap");
        // The total row count is needed only for the select-all branch, which loads rows 0 to
        // rowCount in one call.
        int rowCount = control.getReportModel().getRowCount();
        DynamicObjectCollection dynColl = new DynamicObjectCollection();

        if (control.getEntryState().isSelectAllRows()) {
            dynColl = control.getReportModel().getRowData(0, rowCount, true);
        } else {
            int[] selectedRows = control.getEntryState().getSelectedRows();
            for (int selectedRow : selectedRows) {
                // Without select-all, each selected index is loaded one at a time, in the order
                // the entry state returns them.
                dynColl.add(control.getReportModel().getRowData(selectedRow));
            }
        }
        return dynColl;
    }

    /**
     * 批量自动对账或无差异勾稽
     */
    private void batchAutoRecon(final FormOperate operate, DynamicObjectCollection dynColl) {

        // The joined strings are serialized to a JSON array and attached to the operation's option
        // under a key that is specific to the operation. The progress handler reads that key.
        List<String> list = this.selectRowFieldJoin(dynColl);
        if (OPERKEY_AUTORECON.equals(operate.getOperateKey())) {
            operate.getOption().setVariableValue("autoScheme", SerializationUtils.toJsonString(list));
            // The operation key is used as the action id so closedCallBack can route the result
            // back to the right handling.
            final CloseCallBack closeCallBack = new CloseCallBack(this, OPERKEY_AUTORECON);
            AutoReconHandleIProgress.showOpBatchForm(this.getView(), operate, closeCallBack);
        } else if (OPERKEY_NODIFFAUDIT.equals(operate.getOperateKey())) {
            operate.getOption().setVariableValue("nodiffparam", SerializationUtils.toJsonString(list));
            final CloseCallBack closeCallBack = new CloseCallBack(this, OPERKEY_NODIFFAUDIT);
            NoDiffAuditHandleIProgress.showOpBatchForm(this.getView(), operate, closeCallBack);
        }
    }

    /**
     * 拼接字段
     */
    private List<String> selectRowFieldJoin(DynamicObjectCollection dynColl) {
        // Each returned string has six comma-separated fields: own org, counterpart org, scheme
        // id, currency id, transaction type and period. Rows are removed when their unordered org
        // pair has already been seen, so only the first row of each pair survives, whatever its
        // scheme or currency.
        List<String> list = new ArrayList<>(dynColl.size());
        Set<String> orgAndOporgPairs = new HashSet<>(dynColl.size());
        for (DynamicObject rowData : dynColl) {
            long ownorgId = rowData.getLong(OWNORG_ID);//本方组织
            long opporgId = rowData.getLong(OPPORG_ID);//对方组织
            long currencyId = rowData.getLong(CURRENCY_ID);//币别
            DynamicObject schemeDy = rowData.getDynamicObject(SCHEME);//对账方案
            long schemeId = schemeDy.getLong("id");
            String transactionType = schemeDy.getString("transactiontype");//交易类型

            // The period comes from the report's query filter, not from the row, so every string
            // carries the same period.
            long period = getQueryParam().getFilter().getLong(PERIOD);//期间
            //避免相同的组织组合多次对账
            String orgAndOporgStr = ownorgId + "," + opporgId;
            // The larger id goes first, so A→B and B→A produce the same key. For example, own 100
            // and counterpart 200 give "200,100", and a later row with own 200 and counterpart 100
            // also gives "200,100" and is skipped.
            if (opporgId > ownorgId) {
                orgAndOporgStr = opporgId + "," + ownorgId;
            }

            if (orgAndOporgPairs.contains(orgAndOporgStr)) {
                continue;
            } else {
                orgAndOporgPairs.add(orgAndOporgStr);
                // The stored string keeps the row's own order, for example "100,200,7,1,<type>,9".
                // It is not the sorted dedup key.
                orgAndOporgStr = String.join(",", String.valueOf(ownorgId), String.valueOf(opporgId), String.valueOf(schemeId),
                        String.valueOf(currencyId), transactionType, String.valueOf(period));
                list.add(orgAndOporgStr);
            }
        }
        return list;
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // 调用基类方法
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (OPERKEY_AUTORECON.equals(actionId) || OPERKEY_NODIFFAUDIT.equals(actionId)) {
            // The progress form is expected to return a list of ProgressResult. A null or empty
            // list skips the summary, but the refresh still runs.
            List<ProgressResult> results = (List<ProgressResult>) e.getReturnData();
            if (results != null && !results.isEmpty()) {
                OperationResult batchResult = new OperationResult();
                List<Object> succObjs = new ArrayList<>(10);
                for (final ProgressResult result : results) {
                    // A null entry counts as a success, and only a false result is recorded as a
                    // warning. For example, with 3 results of which one fails, the summary has a
                    // bill count of 3, two success entries and one warning, and no success
                    // message.
                    if (!Objects.isNull(result) && !result.getResult()) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("ICT_CANCEL_CHECK", ErrorLevel.Warning, null);
                        operateErrorInfo.setMessage(result.getMsg());
                        operateErrorInfo.setTitle(ResManager.loadKDString("无差异勾稽", "AutoReconFormRpt_2", "fi-ict-formplugin", new Object[0]));
                        batchResult.addErrorInfo(operateErrorInfo);
                    } else {
                        // The success list is used only for counting, so a constant placeholder is
                        // added for each success instead of a real id.
                        succObjs.add(1);
                    }
                }
                // The generic success message is set only when there are no failures. Otherwise
                // the warnings make up the message.
                if (batchResult.getAllErrorInfo().isEmpty()) {
                    batchResult.setMessage(ResManager.loadKDString("操作成功。", "AutoReconFormRpt_5", "fi-ict-formplugin", new Object[0]));
                }
                batchResult.setBillCount(results.size());
                batchResult.setSuccessPkIds(succObjs);
                this.getView().showOperationResult(batchResult);
            }
            // 刷新
            this.getView().invokeOperation("refresh");
        }
    }


    private void f7ReconschemeListener() {
        MulBasedataEdit reconscheme = (MulBasedataEdit) this.getView().getControl("reconscheme");
        // Schemes are offered only for the orgs already chosen in "org", so that field should be
        // filled before this picker is opened.
        reconscheme.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            final DynamicObjectCollection orgDyns = (DynamicObjectCollection) this.getModel().getValue("org");
            if (orgDyns.size() == 0) {
                // The always-false filter 1 = 0 makes the picker list empty when no own org is
                // chosen.
                qFilters.add(new QFilter("1", "=", "0", true));
                return;
            }
            // One base-data filter for ict_verifyscheme is added per chosen org, using each
            // entry's fbasedataid.id. All of them go into the same filter list.
            orgDyns.forEach(v -> {
                final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ict_verifyscheme",
                        v.getLong("fbasedataid.id"));
                qFilters.add(baseDataFilter);
            });
        });

    }
}
