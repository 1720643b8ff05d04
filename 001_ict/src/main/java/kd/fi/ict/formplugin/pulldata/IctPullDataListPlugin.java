/*
 * Drives list pages of pulled records. A filter search works out the organizations and a
 * booked-date range and stores them as JSON in the page cache. The init, pull and next-period
 * actions and the close callbacks later read that value back through getFilterValue. The batch
 * pull actions open a progress form, and when it closes the callback reads per-organization error
 * flags from a distributed cache and reports them. The next-period and convert actions open
 * dialogs whose results go to AlertFromUtils together with the selected rows. A search must run
 * before the batch actions, since without the cached value getFilterValue returns a new
 * FilterParam with nothing set.
 */
package kd.fi.ict.formplugin.pulldata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.business.handle.impl.DataPullHandelIProgress;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheKey;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.formplugin.AlertFromUtils;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.PermissonType;
import kd.fi.ict.util.VoucherUtils;

/**
 * Abstract base; each subclass supplies the entity key that the init check, the permission lookup
 * and the dialog callbacks use.
 */
public abstract class IctPullDataListPlugin extends AbstractListPlugin {

    protected static final Log LOGGER = LogFactory.getLog(IctPullDataListPlugin.class);
    /**
     * Read in closedCallBack: a non-null entry under CacheKey.getUserKey(org, book type) marks
     * that pair as failed, and the same key with "_error" appended holds its message.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.PUCHDATA);
    protected static final String ORG_ID = "org.id";
    /**
     * Operations after which afterDoOperation refreshes the list.
     */
    protected static final Set<String> nextPeriodOp = new LinkedHashSet<>(Arrays.asList(
            "nextperiod", "cfrnextperiod", "cannextperiod", "relieve", "revoke"
    ));

    protected static final String ICT_CONVERT = "convert";

    /**
     * Batch operations that skip the normal flow: beforeDoOperation opens the progress form, and
     * the same keys come back as close-callback action ids.
     */
    protected static final Set<String> OP_KEY = new LinkedHashSet<>(Arrays.asList(
            "initacct", "pullacct", "initcf", "pullcf"
    ));

    //界面缓存参数条件取值
    protected static final String CACHE_QUERY_VALUE = "chche_query_value";

    /**
     * Rebuilds the cached FilterParam on each search: organizations come from the left tree when
     * any are selected, otherwise from the org filters looked up in the org structure and cut down
     * to permitted organizations; bookeddate filters set the date range.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //获取过滤参数条件
        List<QFilter> qFilters = args.getFilterParameter().getQFilters();
        Set<Long> selectOrg;

        //获取拿到左树形结构的变化
        if (!Objects.isNull(args.getSelectMainOrgIds()) && args.getSelectMainOrgIds().size() != 0) {
            // Tree selections are used as given, with no permission trimming.
            selectOrg = new HashSet<>(args.getSelectMainOrgIds());
        } else {

            // Only conditions on org.* properties are passed to the org structure query.
            List<QFilter> orgFilter = qFilters.stream()
                    .filter(x -> x.getProperty().startsWith("org.")).collect(Collectors.toList());

            //获取可选的组织数
            selectOrg = getSelectOrg(orgFilter);
            //获取有权限的组织类型，和权限数据控制范围 强制重新设置一下有权限的组织数。
            HasPermOrgResult permOrgResult = AccSysUtil.getAllPermOrgs(getFormKey(),
                    PermissonType.JTNBJYPULL.getPermId());
            //没有全部组织权限时，只保留有权限的组织
            if (!permOrgResult.hasAllOrgPerm()) {
                // Example: the filters yield {1,2,3} and the user may pull {2,3,4}, so the kept
                // set is {2,3}.
                selectOrg.retainAll(permOrgResult.getHasPermOrgs());
            }
        }
        FilterParam filterParam = new FilterParam();
        filterParam.setOrgIdLst(new ArrayList<>(selectOrg));
        qFilters.forEach(filter -> {
            String property = filter.getProperty();
            //过滤记账日期范围
            if ("bookeddate".equals(property)) {
                setBookDate(filterParam, filter);
                // A range filter arrives as one QFilter with the other bound nested inside it, so
                // the first nested filter is applied as well.
                if (filter.getNests(false).size() > 0) {
                    setBookDate(filterParam, filter.getNests(false).get(0).getFilter());
                }
            }
        });
        // Stored as JSON so later operations and the batch close callback see the same
        // organizations and dates.
        getView().getPageCache().put(CACHE_QUERY_VALUE, SerializationUtils.toJsonString(filterParam));
    }

    /**
     * Limits the org F7 in the filter panel to accounting organizations the user may view for this
     * list's entity.
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (args.getFieldName().startsWith("org.")) {
            String entityId = ((ListView) getView()).getListModel().getEntityId();
            args.addCustomQFilter(AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW));
        }
    }

    /**
     * Applies the same accounting-organization limit when the org column filter is set.
     */
    @Override
    public void filterColumnSetFilter(final SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if (args.getFieldName().startsWith("org.")) {
            String entityId = ((ListView) getView()).getListModel().getEntityId();
            args.addCustomQFilter(AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW));
        }

    }

    /**
     * Only narrows the range: a bound with '>' or '>=' replaces the begin date when the begin date
     * is null or the converted date is later, and a bound with '<' or '<=' replaces the end date
     * when it is null or the converted date is earlier. Two lower bounds therefore keep the later
     * one.
     */
    private void setBookDate(FilterParam filterParam, QFilter filter) {
        if (filter.getCP().contains(">")) {
            Date monthFirstCurDate = ICTUtils.getMonthFirstCurDate((Date) filter.getValue());
            if (Objects.isNull(filterParam.getBeginBookDate()) || monthFirstCurDate.compareTo(filterParam.getBeginBookDate()) > 0) {
                filterParam.setBeginBookDate(monthFirstCurDate);
            }
        }
        if (filter.getCP().contains("<")) {
            Date monthLastCurDate = ICTUtils.getMonthLastCurDate((Date) filter.getValue());
            if (Objects.isNull(filterParam.getEndBookDate()) || monthLastCurDate.compareTo(filterParam.getEndBookDate()) < 0) {
                filterParam.setEndBookDate(monthLastCurDate);
            }
        }
    }

    /**
     * Only the billno link does anything: it opens the voucher linked to the clicked record. Every
     * hyperlink click is cancelled, so the default handling never runs.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String key = args.getFieldName();
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        BillList billList = (BillList) evt.getSource();
        if ("billno".equals(key)) {
            ListSelectedRow curRow = billList.getCurrentSelectedRowInfo();
            // The full record is loaded to read its organization and voucherid.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(curRow.getPrimaryKeyValue(), billList.getBillFormId());
            openVoucher(dyn.getLong(ORG_ID), getView(), dyn.getLong("voucherid"));
        }
        args.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Batch operations never reach the normal operation; they return after opening the
        // progress form.
        if (OP_KEY.contains(operateKey)) {
            //验证初始化数据的操作
            if ("initacct".equals(operateKey) || "initcf".equals(operateKey)) {
                // An empty string means the checks passed; any message blocks the operation and is
                // shown as a tip.
                String strMsg = initCheckData(getFormKey());
                if (strMsg.length() > 0) {
                    getView().showTipNotification(strMsg);
                    args.setCancel(true);
                    return;
                }
            }
            // The operation key doubles as the callback id, so closedCallBack knows which message
            // to show.
            CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
            DataPullHandelIProgress.showOpBatchForm(getView(), getFilterValue(), operateKey, closeCallBack);
            return;
        }

        // Primary keys of the rows selected in the list.
        Object[] recordObj = operate.getListSelectedData().getPrimaryKeyValues();
        //过滤不能结账的
        if ("nextperiod".equals(operateKey)) {
            Set<String> recordSet = new HashSet<>(3);
            for (Object obj : recordObj) {
                recordSet.add(obj.toString());
            }
            // Looks for data locks on the selected records. If any exist, the operation goes on
            // unchanged. Otherwise the alert form opens, the operation is cancelled, and the
            // follow-up runs in closedCallBack under call_back_nextperiod.
            QFilter filter = new QFilter("objectid", "in", recordSet);
            DynamicObjectCollection dataLocks = QueryServiceHelper.query("bos_datalock", "id", new QFilter[]{filter});
            Map<String, String> acctMap = new HashMap<>();
            for (DynamicObject data : dataLocks) {
                acctMap.put("id", data.getString("id"));
            }
            if (acctMap.size() != 0) {
                return;
            }
            AlertFromUtils.openAlertFrom(this.getView(), new CloseCallBack(this, "call_back_nextperiod"));
            args.setCancel(true);
            return;
        }

        //现金流量折算处理
        if (ICT_CONVERT.equals(operateKey)) {
            // With nothing selected only a tip is shown; the operation itself is not cancelled
            // here.
            if (recordObj == null || recordObj.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请勾选需要折算的现金流量数据。", "IctPullDataListPlugin_4",
                        "fi-ict-formplugin", new Object[0]));
                return;
            }
            // The convert work happens after the dialog closes, in convertCheck.
            AlertFromUtils.openConvert(getView(), new CloseCallBack(this, ICT_CONVERT));
            args.setCancel(true);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        //取消点击事件
        if (!e.getRowData().get("sourcesys").equals("83bfebc8000017ac")) {
            e.getNoLinkKey().add("billno");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Reloads the list after next-period-type operations so their changes show.
        if (nextPeriodOp.contains(op.getOperateKey())) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Handles three dialogs: the next-period alert, the batch progress form and the convert
     * dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, String> returnMap = (Map<String, String>) closedCallBackEvent.getReturnData();
        if ("call_back_nextperiod".equals(actionId)) {
            if (returnMap == null) {
                return;
            }
            // The selection is read from the billlistap control when the dialog closes, not when
            // the alert opened.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            List<Long> selectedIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                long primaryKey = (Long) selectedRow.getPrimaryKeyValue();
                selectedIds.add(primaryKey);
            }
            AlertFromUtils.closedCallBack(this.getView(), this.getFormKey(), selectedIds, returnMap);
        }

        //处理批量处理
        if (OP_KEY.contains(actionId)) {
            String msg = null;
            // Title and toast text for each batch action; pullacct and pullcf share the same text.
            switch (actionId) {
                case "initacct":
                    msg = ResManager.loadKDString("初始化科目数据已执行。", "IctPullDataListPlugin_0", "fi-ict-formplugin", new Object[0]);
                    break;
                case "pullacct":
                    msg = ResManager.loadKDString("抽取发生数据已执行。", "IctPullDataListPlugin_1", "fi-ict-formplugin", new Object[0]);
                    break;
                case "initcf":
                    msg = ResManager.loadKDString("初始化现金流量数据已执行。", "IctPullDataListPlugin_2", "fi-ict-formplugin", new Object[0]);
                    break;
                case "pullcf":
                    msg = ResManager.loadKDString("抽取发生数据已执行。", "IctPullDataListPlugin_3", "fi-ict-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
            OperationResult result = new OperationResult();
            FilterParam filterValue = getFilterValue();
            int orgCount = filterValue.getOrgIdLst().size();
            List<Object> succOrgIds = new ArrayList<>(orgCount);

            // Checks each organization against the single main book type. A cached flag becomes an
            // error row keyed by organization and is then removed. Example: organizations {1,2}
            // with a flag only for 2 give success ids [1], a bill count of 2 and a result dialog.
            for (Long orgId : filterValue.getOrgIdLst()) {
                for (Long bookTypeId : filterValue.getBooktypeIdLst()) {
                    //判断是否有缓存错误数据
                    String value = CacheKey.getUserKey(orgId, bookTypeId);
                    if (Objects.nonNull(cache.get(value))) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.FatalError, orgId);
                        errorInfo.setMessage(cache.get(value + "_error"));
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setTitle(msg);
                        result.setSuccess(Boolean.FALSE);
                        result.addErrorInfo(errorInfo);
                        cache.remove(value);
                    } else {
                        succOrgIds.add(orgId);
                    }
                }
            }
            // Stays successful only when no flag was found, and then shows a plain toast.
            if (result.isSuccess()) {
                getView().showSuccessNotification(msg);
            } else {
                result.setBillCount(orgCount);
                result.setSuccessPkIds(succOrgIds);
                getView().showOperationResult(result);
            }
            // The list is refreshed whether or not the batch succeeded.
            this.getView().invokeOperation("refresh");
        }
        if (ICT_CONVERT.equals(actionId)) {
            convertCheck(returnMap);
        }
    }

    /**
     * Does nothing when the dialog returned no data; otherwise passes the selected record ids and
     * the dialog's data to AlertFromUtils.closedConvertBack.
     */
    private void convertCheck(Map<String, String> returnMap) {
        if (returnMap == null) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        List<Long> billIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            long primaryKey = (Long) selectedRow.getPrimaryKeyValue();
            billIds.add(primaryKey);
        }
        AlertFromUtils.closedConvertBack(this.getView(), getFormKey(), billIds, returnMap);
    }

    public static void openVoucher(long orgId, IFormView view, long voucherid) {
        VoucherUtils.hyperLinkSingleVoucher(orgId, voucherid, view);
    }

    /**
     * Returns the last search's parameters with the book type list replaced by the main book type
     * alone; before any search it returns a new FilterParam without that book type.
     */
    protected FilterParam getFilterValue() {
        String queryValue = getView().getPageCache().get(CACHE_QUERY_VALUE);
        if (Objects.isNull(queryValue)) {
            return new FilterParam();
        }
        FilterParam param = SerializationUtils.fromJsonString(queryValue, FilterParam.class);
        //设置账簿类型指定查询主账簿
        List<Long> bookTypeIds = new ArrayList<>(1);
        bookTypeIds.add(AccSysUtil.getMainBookType().getLong("id"));
        param.setBooktypeIdLst(bookTypeIds);
        LOGGER.info("- IctPullDataListPlugin param:{}", SerializationUtils.toJsonString(param));
        return param;

    }

    /**
     * Appends two fixed view conditions to the caller's list, which changes that list, then
     * collects the org ids of the matching structure rows; duplicates collapse in the set.
     */
    private static Set<Long> getSelectOrg(List<QFilter> filter) {
        filter.add(new QFilter("view.treetype", "=", "10"));
        filter.add(new QFilter("view.number", "=", "10"));
        DynamicObjectCollection idColl = QueryServiceHelper.query("GLUtil.getParentOrgId",
                "bos_org_structure", ORG_ID, filter.toArray(new QFilter[0]), null);

        List<Long> selOrgIds = idColl.stream().map(v -> v.getLong(ORG_ID)).collect(Collectors.toList());
        return new HashSet<>(selOrgIds);
    }

    /**
     * 初始化验证
     */
    protected String initCheckData(String formKey) {
        // Returns "" when init may proceed. Otherwise it returns the first failing message: no
        // begin date, an existing init record for these organizations and book, or an earlier
        // pulled record.
        FilterParam filterValue = getFilterValue();
        if (Objects.isNull(filterValue.getBeginBookDate())) {
            return ResManager.loadKDString("抽取初始化数据开始记账日期不能为空。",
                    "IctPullVchEntryAcctData_0",
                    "fi-ict-formplugin", new Object[0]);
        }
        List<Long> orgIds = filterValue.getOrgIdLst();
        List<Long> booktypeIdLst = filterValue.getBooktypeIdLst();
        // The organization and book type lists come from the cached search, with the book type
        // always the main one.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("booktype", "in", booktypeIdLst));
        QFilter fisinit = new QFilter("isinitrecord", "=", "1");
        boolean exists = QueryServiceHelper.exists(formKey, new QFilter[]{filter, fisinit});
        if (exists) {
            return ResManager.loadKDString("所选组织或下级组织已进行过初始化，如需重新初始化，请删除之前初始化数据后，再重新抽取。",
                    "IctPullVchEntryAcctData_2",
                    "fi-ict-formplugin", new Object[0]);
        } else {
            // The date condition goes onto the same org and book filter without the init flag, so
            // any record booked before the begin date blocks init.
            filter.and(new QFilter("bookeddate", "<", filterValue.getBeginBookDate()));
            exists = QueryServiceHelper.exists(formKey, filter.toArray());
            if (exists) {
                return ResManager.loadKDString("已抽取过总账业务数据，初始化记账日期不能大于总账业务日期。",
                        "IctPullVchEntryAcctData_1",
                        "fi-ict-formplugin", new Object[0]);
            }
        }
        return "";

    }

    /**
     * Entity key used by the init check, the permission lookup and the AlertFromUtils callbacks.
     */
    protected abstract String getFormKey();
}
