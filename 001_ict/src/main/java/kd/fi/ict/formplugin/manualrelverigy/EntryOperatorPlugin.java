/*
 * Drives two entry grids on one page: the b_ prefix marks the own-side rows and the d_ prefix
 * marks the other side's rows. onGetControl swaps each grid for a ReEntryGridControl that sends
 * row selection and hyperlink clicks back to this plugin and hides bill-number links on some rows.
 * Selecting rows fills in entered amounts, sums them into debit and credit totals by direction,
 * and merges the result with a page-cache entry keyed by org, period and scheme. A hyperlink click
 * opens the row's voucher read-only.
 */
package kd.fi.ict.formplugin.manualrelverigy;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.opservice.manualrelverigy.autoclick.ManualRelQueryParam;
import kd.fi.ict.entity.ManualReconciliationVo;
import kd.fi.ict.entity.RecordManualVo;

/**
 * Listens for row selection and hyperlink clicks on its own behalf; the grids built in initControl
 * register this instance for both.
 */
public class EntryOperatorPlugin extends AbstractFormPlugin implements SelectRowsEventListener,
        HyperLinkClickListener
{
    private static final Log LOG = LogFactory.getLog(EntryOperatorPlugin.class);

    @Override
    public void initialize()
    {
        super.initialize();
        // 本方分录添加监听
        this.addListerner("b_");
        // 对方分录添加监听
        this.addListerner("d_");
    }

    /**
     * 添加监听
     *
     * @param prefix
     */
    public void addListerner(String prefix)
    {
        // Declares the entry grid as a custom control; onGetControl below supplies the grid object
        // for that key.
        this.getView().addCustomControls(new String[]{getEntryentityName(prefix)});
    }

    // 分录多选事件监听

    public void selectRowsChange(SelectRowsEvent evt)
    {
        // EntryGrid getSource();
        String field_prefix = ((EntryGrid) evt.getSource()).getEntryKey().startsWith("b_") ? "b_" : "d_";
        // 计算分录合计
        flushTotalLocal(field_prefix, evt.getNewRows(), evt.getOldRows());
    }

    // 超链接点击事件

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt)
    {
        // Grid fields carry their side's prefix, so the prefix of the clicked field picks which
        // side's voucherid column is read for that row.
        String field_prefix = evt.getFieldName().startsWith("b_") ? "b_" : "d_";
        IFormView view = this.getView();
        // 凭证id
        Long vchId = (Long) this.getModel().getValue(field_prefix + "voucherid", evt.getRowIndex());

        // A row with no voucher id, or an id of 0 or less, does nothing. Otherwise the voucher is
        // checked for existence before it is opened, and a missing voucher only produces a tip.
        if (null != vchId && vchId > 0)
        {
            boolean exists = QueryServiceHelper.exists("gl_voucher", vchId);
            if (exists)
            {
                showVchEdit(vchId);
            }
            else
            {
                view.showTipNotification(
                        ResManager.loadKDString("您要读取的凭证数据在系统中不存在，可能已经被删除。", "EntryOperatorPlugin_0",
                                "fi-ict-formplugin"));
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e)
    {
        // Each grid key gets its replacement control built with the matching prefix; other keys
        // keep the control the platform built.
        if (StringUtils.equals(e.getKey(), "b_entryentity"))
        {
            this.initControl("b_", e);
        }
        if (StringUtils.equals(e.getKey(), "d_entryentity"))
        {
            this.initControl("d_", e);
        }

    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        this.getView().updateView("b_entryentity");
        this.getView().updateView("d_entryentity");
    }

    /**
     * Opens the voucher form in VIEW status in a new main tab, located by its primary key.
     */
    private void showVchEdit(Long vchId)
    {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.setPkId(vchId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    /**
     * @description 分录行选中时，同步金额至字段
     * @param rows
     * @param oldRows
     */
    private void flushTotalLocal(String prefix, List<Integer> rows, List<Integer> oldRows)
    {
        // Walks the rows of the grid page. Selected rows get an entered amount and add it to debit
        // or credit by direction. Unselected rows have their entered amounts zeroed. Rows in
        // oldRows are matched to the cached record to total what is leaving the selection. The
        // outcome is merged with the cache, then written to the total fields and back to the
        // cache.
        IDataModel model = this.getModel();

        // Debit and credit totals of the rows now selected on this page.
        BigDecimal debitTotal = BigDecimal.ZERO;
        BigDecimal creditTotal = BigDecimal.ZERO;
        String entryentityName = this.getEntryentityName(prefix);
        // The loop starts at the grid's start index and runs for as many rows as the entry
        // collection holds. Those indices are the ones compared with the selected and deselected
        // row lists from the event.
        EntryGrid grid = this.getGridControl(entryentityName);
        // 表体分录开始
        int startIndex = grid.getEntryData().getStartIndex();
        ManualReconciliationVo manualReconciliationRows = new ManualReconciliationVo();
        List<RecordManualVo> recordList = new ArrayList<>(10);
        ManualReconciliationVo manualReconciliationOldRows = new ManualReconciliationVo();
        List<RecordManualVo> recordOldList = new ArrayList<>(10);
        // Cached amounts of rows leaving the selection; totalReconciliation subtracts them from
        // the new totals.
        BigDecimal oldDebitTotal = BigDecimal.ZERO;
        BigDecimal oldCreditTotal = BigDecimal.ZERO;
        ManualRelQueryParam manualField = setManualRelParam(entryentityName);
        // The key joins own org, opposite org, period and scheme. For the d_ side,
        // setManualRelParam has already swapped the orgs. Example: own 1, opposite 2, period 3,
        // scheme 4 gives IctManualReconciliation_1_2_3_4 for b_ and
        // IctManualReconciliation_2_1_3_4 for d_.
        String cacheKey = "IctManualReconciliation" + "_" + manualField.getOwnorgId() + "_"
                + manualField.getOppoorgId() + "_" + manualField.getPeriodId() + "_" + manualField.getSchemeId();
        // Null when nothing has been cached under this key yet, which decides below whether to
        // merge.
        String cacheManual = getView().getPageCache().get(cacheKey);
        LOG.info("Page cache cacheManual:{}", cacheManual);
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryentityName);
        // 计算选中分录合计
        for (int index = startIndex; index < startIndex + entryEntity.size(); index++)
        {
            // 获取当前分录关联记录id
            Long relRecordid = (Long) model.getValue(prefix + "relacctrecordid", index);
            // 已选中分录行处理
            if (this.checkContainsIndex(index, rows))
            {
                // 录入金额
                BigDecimal taoriamount = (BigDecimal) model.getValue(prefix + "taoriamount", index);
                RecordManualVo vo = new RecordManualVo();
                // 录入金额为0，取等效金额
                if (BigDecimal.ZERO.compareTo(taoriamount) == 0)
                {
                    // A zero entered amount is filled from the equivalent amount and local
                    // currency, so the total uses a real figure. Nonzero entered amounts are kept
                    // as typed.
                    model.setValue(prefix + "taoriamount", model.getValue(prefix + "noriamount", index), index);
                    model.setValue(prefix + "tlocalcur", model.getValue(prefix + "nlocalcur", index), index);
                }
                vo.setTaoriamount((BigDecimal) model.getValue(prefix + "taoriamount", index));
                vo.setTlocalcur((BigDecimal) model.getValue(prefix + "tlocalcur", index));
                vo.setRecordId(relRecordid);
                vo.setIndex(index);
                // 对象手工对账记录子对象集合
                recordList.add(vo);
                // The same list is set again on each pass, so the holder ends with every selected
                // row. It stays null when no row is selected, and totalReconciliation tests for
                // that.
                manualReconciliationRows.setRecordManualList(recordList);
                // 往来
                if ("type_acc".equals(model.getValue("showtype")))
                {
                    // 借/贷方向 1:借/-1:贷
                    String entryDc = (String) model.getValue(prefix + "entrydc", index);
                    // For showtype type_acc, entrydc 1 adds to debit and -1 adds to credit. Any
                    // other value adds to neither total.
                    if ("1".equals(entryDc))
                    {
                        debitTotal = debitTotal.add((BigDecimal) model.getValue(prefix + "taoriamount", index));
                    }
                    else if ("-1".equals(entryDc))
                    {
                        creditTotal = creditTotal.add((BigDecimal) model.getValue(prefix + "taoriamount", index));
                    }
                }
                // 收支
                else
                {
                    // 借/贷方向 i:借/o:贷
                    String entryCashDc = (String) model.getValue(prefix + "entry_cash_dc", index);
                    // For other showtypes, entry_cash_dc i adds to debit and o adds to credit. Any
                    // other value adds to neither total.
                    if ("i".equals(entryCashDc))
                    {
                        debitTotal = debitTotal.add((BigDecimal) model.getValue(prefix + "taoriamount", index));
                    }
                    else if ("o".equals(entryCashDc))
                    {
                        creditTotal = creditTotal.add((BigDecimal) model.getValue(prefix + "taoriamount", index));
                    }
                }
                // 赋分录合计值
                manualReconciliationRows.setDebitTotal(debitTotal);
                // The totals are rewritten after each selected row, so they end as the sum over
                // all of them.
                manualReconciliationRows.setCreditTotal(creditTotal);
            }
            // 未选中行置为0
            else
            {
                // 录入金额为0
                model.setValue(prefix + "taoriamount", BigDecimal.ZERO, index);
                // Unselected rows are reset to zero, so only checked rows carry entered amounts.
                model.setValue(prefix + "tlocalcur", BigDecimal.ZERO, index);
            }

            // 取消已选中行处理
            if (this.checkContainsIndex(index, oldRows))
            {
                // A deselected row takes its amount from the cached record with the same record
                // id. Its grid amount was already zeroed in the branch above, because the row is
                // not in rows.
                ManualReconciliationVo reconVo = JSON.parseObject(cacheManual, ManualReconciliationVo.class);
                List<RecordManualVo> recordManualList = reconVo.getRecordManualList();
                for (RecordManualVo recordManualVo : recordManualList)
                {
                    if (Objects.equals(recordManualVo.getRecordId(), relRecordid))
                    {
                        if ("type_acc".equals(model.getValue("showtype")))
                        {
                            // 被取消行的借贷类型：借/贷标识 1:借/-1:贷
                            String entryDc = (String) model.getValue(prefix + "entrydc", index);
                            // 被取消行为借方
                            if ("1".equals(entryDc))
                            {
                                // Direction still comes from the grid row, but the amount comes
                                // from the cached record.
                                oldDebitTotal = oldDebitTotal.add(recordManualVo.getTaoriamount());
                            }
                            else if ("-1".equals(entryDc))
                            {
                                oldCreditTotal = oldCreditTotal.add(recordManualVo.getTaoriamount());
                            }
                        }
                        else
                        {
                            // 被取消行的借贷类型：借/贷标识是i:借/o:贷
                            String entryCashDc = (String) model.getValue(prefix + "entry_cash_dc", index);
                            // 被取消行为借方
                            if ("i".equals(entryCashDc))
                            {
                                oldDebitTotal = oldDebitTotal.add(recordManualVo.getTaoriamount());
                            }
                            else if ("o".equals(entryCashDc))
                            {
                                oldCreditTotal = oldCreditTotal.add(recordManualVo.getTaoriamount());
                            }
                        }
                    }

                }
                // 封装行:id,分录index
                RecordManualVo vo = new RecordManualVo();
                // Deselected rows keep only index and record id, since the merge matches on ids
                // alone.
                vo.setIndex(index);
                vo.setRecordId(relRecordid);
                recordOldList.add(vo);
                manualReconciliationOldRows.setRecordManualList(recordOldList);
                manualReconciliationOldRows.setDebitTotal(oldDebitTotal);
                manualReconciliationOldRows.setCreditTotal(oldCreditTotal);
            }
        }
        ManualReconciliationVo manualVo = new ManualReconciliationVo();
        // 第一次选择的时候
        if (null == cacheManual)
        {
            // On the first selection under this key, the new selection alone becomes the cached
            // state.
            manualVo = manualReconciliationRows;
        }
        // 已有缓存时合并计算
        if (null != cacheManual)
        {
            // With a cache present, the cached state is parsed and merged. Its totals move by the
            // new totals minus the deselected totals, and its record list gains or loses ids.
            manualVo = JSON.parseObject(cacheManual, ManualReconciliationVo.class);
            List<RecordManualVo> recordManualVoList = manualVo.getRecordManualList();
            manualVo = totalReconciliation(manualReconciliationRows, manualVo, recordManualVoList,
                    manualReconciliationOldRows);
        }
        // 赋总合计值
        model.setValue(prefix + "totaldebitlocal", manualVo.getDebitTotal());
        // The total fields and the cache receive the same merged result, so the next selection
        // event starts from it.
        model.setValue(prefix + "totalcreditlocal", manualVo.getCreditTotal());
        getView().getPageCache().put(cacheKey, SerializationUtils.toJsonString(manualVo));
        LOG.info("New page cache cacheManual:{}", SerializationUtils.toJsonString(manualVo));
    }

    /**
     * 正反序扫描判断
     *
     * @return
     */
    private ManualRelQueryParam setManualRelParam(String entryentityName)
    {
        // 1.从视图获取前置参数
        String customParamStr = (String) this.getView().getFormShowParameter().getCustomParam("autoParam");
        // 获取页面前置参数
        ManualRelQueryParam manualField = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);

        // 对方分录时交换本方与对方组织id
        if (entryentityName.startsWith("d_"))
        {
            // For the d_ side, own and opposite orgs are swapped so the cache key is seen from
            // that side.
            long ownorgId = manualField.getOwnorgId();
            long oppoorgId = manualField.getOppoorgId();
            manualField.setOwnorgId(oppoorgId);
            manualField.setOppoorgId(ownorgId);
        }
        return manualField;
    }

    /**
     * 根据显示类型（往来、收支）获取关联记录实体标识
     *
     * @return
     */
    private String getFormKey()
    {
        // 1.从视图获取前置参数
        String customParamStr = (String) this.getView().getFormShowParameter().getCustomParam("autoParam");
        // 获取页面前置参数
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        // Maps showtype type_acc to ict_relacctrecord; any other value maps to ict_relcfrecord.
        return "type_acc".equals(autoParam.getShowType()) ? "ict_relacctrecord" : "ict_relcfrecord";

    }

    /**
     * 差异对账重算缓存手工勾对计算
     *
     * @return
     */
    private ManualReconciliationVo totalReconciliation(ManualReconciliationVo manualReconciliationRows,
                                                       ManualReconciliationVo manualVo, List<RecordManualVo> recordManualVoList,
                                                       ManualReconciliationVo manualReconciliationOldRows)
    {
        // Handles three cases. If nothing is selected, deselected ids are removed from the cache.
        // If there are both selections and deselections, deselected ids are removed and new rows
        // appended. If there are only selections, new rows are appended and deduplicated by record
        // id.
        List<RecordManualVo> recordManualRowsList = manualReconciliationRows.getRecordManualList();
        List<RecordManualVo> recordManualOldRowsList = manualReconciliationOldRows.getRecordManualList();
        // 当前对象借贷总值（被选和被取消从页面直接获取）
        BigDecimal debitDecimal = manualReconciliationRows.getDebitTotal().subtract(
                manualReconciliationOldRows.getDebitTotal());
        // Worked numbers: cached debit 100, selected-row debit 30 and deselected debit 20 give
        // debitDecimal 10, which stores a debit of 110. Credit follows the same pattern.
        BigDecimal creditDecimal = manualReconciliationRows.getCreditTotal().subtract(
                manualReconciliationOldRows.getCreditTotal());

        // 对象已取消勾对
        if (null == recordManualRowsList)
        {
            // Only deselected ids are removed here; the totals still move by the net change.
            List<Long> recordIdsOldRows = recordManualOldRowsList.stream()
                    .map(RecordManualVo::getRecordId)
                    .collect(Collectors.toList());
            return setSelectedRecord(recordManualVoList, recordIdsOldRows, manualVo, debitDecimal, creditDecimal);
        }
        // 对象已选中集合
        List<Long> recordIdsRows = recordManualRowsList.stream()
                .map(RecordManualVo::getRecordId)
                .collect(Collectors.toList());
        // 缓存记录id集合
        List<Long> recordIds = recordManualVoList.stream()
                .map(RecordManualVo::getRecordId)
                .collect(Collectors.toList());
        // 主从对象切换选择勾稽对象
        if (null != recordManualOldRowsList)
        {
            // 对象已取消勾稽
            List<Long> recordIdsOldRows = recordManualOldRowsList.stream()
                    .map(RecordManualVo::getRecordId)
                    .collect(Collectors.toList());
            // 当前对象缓存剔除未选择主对象
            ManualReconciliationVo manualReconciliationVo = setSelectedRecord(recordManualVoList, recordIdsOldRows,
                    manualVo, debitDecimal, creditDecimal);
            // New rows are appended without deduplication in this branch, unlike the
            // selection-only branch below.
            manualReconciliationVo.getRecordManualList().addAll(recordManualRowsList);
            return manualReconciliationVo;
        }
        // 封装主对象集合（当前页面）
        recordManualVoList.addAll(recordManualRowsList);
        // 对象去重
        List<RecordManualVo> result =
                recordManualVoList.stream().collect(
                        Collectors.collectingAndThen(
                                // 通过id对象去重
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(RecordManualVo::getRecordId))),
                                ArrayList::new)
                );
        // 赋值缓存
        manualVo.setRecordManualList(result);
        // The TreeSet above keeps the first entry for each record id. Cached rows sit ahead of new
        // ones in the list, so a repeated id keeps its cached amounts. The totals then move by the
        // net change.
        manualVo.setDebitTotal(manualVo.getDebitTotal().add(debitDecimal));
        manualVo.setCreditTotal(manualVo.getCreditTotal().add(creditDecimal));

        return manualVo;
    }

    private ManualReconciliationVo setSelectedRecord(List<RecordManualVo> recordManualVoList, List<Long> recordIdsOldRows, ManualReconciliationVo manualVo, BigDecimal debitDecimal, BigDecimal creditDecimal)
    {
        // Matching cached records are collected first and removed all at once afterwards. Removing
        // them while the for-each walks the same list would break the iteration.
        List<RecordManualVo> recordMiddleRowsList = new ArrayList<>(10);
        // 缓存集合与取消集合循环对比
        for (RecordManualVo recordManualVo : recordManualVoList)
        {
            for (Long recordId : recordIdsOldRows)
            {
                if (recordManualVo.getRecordId().equals(recordId))
                {
                    recordMiddleRowsList.add(recordManualVo);
                }
            }
        }
        // 去差集
        recordManualVoList.removeAll(recordMiddleRowsList);
        // The pruned cached list becomes the result's list, and the totals move by the net change
        // passed in.
        manualVo.setRecordManualList(recordManualVoList);
        manualVo.setDebitTotal(manualVo.getDebitTotal().add(debitDecimal));
        manualVo.setCreditTotal(manualVo.getCreditTotal().add(creditDecimal));
        return manualVo;
    }

    /*
     * 判断整型int是否包含在Integer集合中
     */
    private boolean checkContainsIndex(int rowIndex, List<Integer> rows)
    {
        // A linear scan that compares unboxed values; an empty list returns false.
        for (Integer row : rows)
        {
            if (rowIndex == row.intValue())
            {
                return true;
            }
        }
        return false;
    }

    private void initControl(String prefix, OnGetControlArgs e)
    {
        // 初始化单据体单据名称超链接
        String prefix_entryentity = prefix + "entryentity";
        // Builds one side's replacement grid. This plugin handles its selection and hyperlink
        // events, and a package-data listener decides per packed row whether billno is linked.
        ReEntryGridControl entryGrid = new ReEntryGridControl();
        entryGrid.addSelectRowsListener(this);
        entryGrid.addHyperClickListener(this);
        entryGrid.addPackageDataListener(new Consumer<PackageDataEvent>()
        {
            // The map lives as long as this listener, so one map serves one grid control and holds
            // a flag for each row index.
            Map<Integer, Boolean> row = new HashMap<>(10);

            @Override
            public void accept(PackageDataEvent packageDataEvent)
            {
                // The row index is read from column 1 of the packed row data and noted in the map;
                // every packing marks its row anew, as each packing starts with no cell marked.
                Integer rowIndex = (Integer) packageDataEvent.getRowData().get(1);// 行号
                Boolean noLink = row.get(rowIndex);
                if (noLink == null)
                {
                    row.put(rowIndex, false);
                }
                // 非指定来源系统的行，单据编号不显示超链接
                if (packageDataEvent.getRowData() != null
                        && !(packageDataEvent.getRowData().get(prefix + "sourcesys")).equals("83bfebc8000017ac"))
                {
                    row.put(rowIndex, true);
                    // Adding billno to this row's no-link keys makes that row's bill number not
                    // clickable.
                    packageDataEvent.getNoLinkKey().add(prefix + "billno");
                }
            }

        });
        entryGrid.setView(this.getView());
        entryGrid.setKey(prefix_entryentity);
        entryGrid.setEntryKey(prefix_entryentity);
        // 支持分录分页
        entryGrid.setSplitPage(true);
        // Items and page size are copied from the grid the platform built, so the replacement
        // keeps the designed columns and paging.
        Control oldGrid = e.getControl();
        if (oldGrid instanceof EntryGrid)
        {
            entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            // 设置默认分页数量
            entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
        }
        // The replacement grid is handed back as the control for this key.
        e.setControl(entryGrid);
    }

    // 获取单据分录名称
    private String getEntryentityName(String prefix)
    {
        return prefix + "entryentity";
    }

    // 获取分录Grid对象
    private EntryGrid getGridControl(String entryName)
    {
        // Returns the view's control for the key cast to EntryGrid; flushTotalLocal reads only its
        // page start index.
        return (EntryGrid) this.getView().getControl(entryName);
    }
}
