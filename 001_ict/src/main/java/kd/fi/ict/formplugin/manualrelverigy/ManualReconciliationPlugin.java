/*
 * Drives a two-grid manual reconciliation form. The b_ grid lists the own organization's
 * related-party records and the d_ grid the opposite organization's, both filled one page at a
 * time from the JSON "autoParam" custom parameter, with the organizations swapped for the d_ side.
 * Editing a row's filled amount checks it against the unreconciled amount and derives its local
 * amount. It also keeps each side's edited records and debit/credit totals in the page cache,
 * under a key built from own org, opposite org, period and scheme. Operation events read those
 * cached selections to cancel, open a remark dialog or add operation options, and the
 * after-operation and dialog-callback handlers run the backend operation, reload both grids and
 * clear the totals and cache keys.
 */
package kd.fi.ict.formplugin.manualrelverigy;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ict.business.opservice.manualrelverigy.autoclick.ManualRelQueryParam;
import kd.fi.ict.business.opservice.manualrelverigy.factory.GetVchDataHandleFactory;
import kd.fi.ict.entity.ManualReconciliationVo;
import kd.fi.ict.entity.RecordManualVo;
import kd.fi.ict.formplugin.AlertFromUtils;

/**
 * 手工对账表单插件
 */
public class ManualReconciliationPlugin extends AbstractFormPlugin {

    /**
     * Unprefixed entry field names. Each becomes a grid column as b_ or d_ plus the name, and
     * updateEntryData reads the query's row maps by these bare names in this same order, so column
     * and value positions match index for index.
     */
    private static final String[] fieldName = new String[]{
            "relacctrecordid", "voucherid","voucherentry", "billno", "vchperiod", "vchtype", "vchdesc",
            "assgrp", "account", "cfitem", "entrydc", "entry_cash_dc",
            "baldc", "currency", "currencyloc", "bizdate", "vchdate",
            "oriamount", "localcur", "aoriamount", "alocalcur",
            "noriamount", "nlocalcur", "taoriamount", "tlocalcur",
            "localrate", "isnextperiod", "vchcreator", "billstatus", "sourcesys", "assgrp_cf"
    };

    @Override
    public void initialize() {
        super.initialize();
        // Adds EntryOperatorPlugin to this view during initialization, so it takes part in the
        // same form's events.
        this.getView().addPlugin(new EntryOperatorPlugin());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach itemClick, which handles the "refresh" and "baritemap6" keys.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("refresh");
    }

    /**
     * Handles only edits of the filled amount (taoriamount) on a row of either grid; every other
     * property, and a change with a negative row index, returns without effect.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String prefix = "b_";
        IDataModel model = this.getModel();
        // Only the first change in the set is inspected. The changed row's entity type name tells
        // the grid: an entity named with d_ uses the d_ fields, and anything else uses the b_
        // fields.
        ChangeData changeData = e.getChangeSet()[0];
        String entityName = changeData.getDataEntity().getDataEntityType().getName();
        if (entityName.startsWith("d_")) {
            prefix = "d_";
        }
        String taoriamount = prefix + "taoriamount";
        if (taoriamount.equals(name)) {
            int rowIndex = changeData.getRowIndex();
            if (rowIndex < 0) {
                return;
            }

            BigDecimal taoriamountOld = (BigDecimal) changeData.getOldValue();
            BigDecimal taoriamountNew = (BigDecimal) changeData.getNewValue();
            String noriamount_key = prefix + "noriamount";
            BigDecimal noriamount = (BigDecimal) model.getValue(noriamount_key, rowIndex);
            //加个绝对值的比较
            BigDecimal noriamountAbs = noriamount.abs();
            //新旧值都不为0时校验填报值
            if (taoriamountOld.compareTo(BigDecimal.ZERO) != 0 && taoriamountNew.compareTo(BigDecimal.ZERO) != 0) {
                // The check runs only when neither old nor new value is zero, so a first fill from
                // zero or a clear to zero is accepted without it. Example: with unreconciled -100,
                // a new 50 has the opposite sign and is rolled back; a new -120 exceeds 100 in
                // absolute value and is rolled back; a new -60 stays.
                BigDecimal taoriamountNewAbs = taoriamountNew.abs();
                //新值的绝对值大于未勾稽金额的绝对值，或者符号不同进行阻断
                if (taoriamountNewAbs.compareTo(noriamountAbs) > 0 || taoriamountNew.signum() != noriamount.signum()) {
                    // 填报值回填
                    model.setValue(prefix + "taoriamount", taoriamountOld, rowIndex);
                    this.getView().updateView(prefix + "taoriamount", rowIndex);
                    // Zeroing the old value after a rollback makes the sign test below fail
                    // whenever the unreconciled amount is non-zero, so a rejected edit leaves the
                    // cached records and header totals as they were.
                    taoriamountOld = BigDecimal.ZERO;
                }
            }
            // The local amount is the filled value times the row's local-to-original rate,
            // computed to 10 places HALF_UP, or a rate of 1 when the original amount is zero; a
            // rate that is zero or negative leaves the filled value unconverted. Example: original
            // 100 and local 650 give rate 6.5000000000, so a filled 40 gives local 260.
            BigDecimal taoriamount_n = (BigDecimal) model.getValue(prefix + "taoriamount", rowIndex);
            BigDecimal oriamount = (BigDecimal) model.getValue(prefix + "oriamount", rowIndex);
            BigDecimal localcur = (BigDecimal) model.getValue(prefix + "localcur", rowIndex);
            BigDecimal rateB = oriamount.compareTo(BigDecimal.ZERO) != 0 ? localcur
                    .divide(oriamount, 10, RoundingMode.HALF_UP) : BigDecimal.ONE;
            if(BigDecimal.ZERO.compareTo(rateB) < 0) {
                taoriamount_n = taoriamount_n.multiply(rateB);
            }
            // For cash-flow records, setCacheRecord may overwrite this value with its own 4-place
            // result for the same row.
            model.setValue(prefix + "tlocalcur", taoriamount_n, rowIndex);

            // Header total fields of the edited side, b_ or d_.
            String totaldebitlocal = prefix + "totaldebitlocal";
            String totalcreditlocal = prefix + "totalcreditlocal";
            ManualReconciliationVo reconciliationVo;
            //判断符号
            if (taoriamountNew.signum()  == noriamount.signum() && taoriamountOld.signum() == noriamount.signum()) {
                // Totals and cache change only when the new and old values both share the
                // unreconciled amount's sign. When the unreconciled amount is non-zero, an edit
                // from zero, an edit to zero, or a rolled-back value skips this block.
                ManualRelQueryParam manualField = getCacheManualVo(changeData);
                // For b_ rows this key matches getbcacheManual's. Because getCacheManualVo swaps
                // the organizations for d_ rows, it matches getdcacheManual's for those;
                // clearCacheKey removes both.
                String cacheKey = "IctManualReconciliation_" + manualField.getOwnorgId() + "_" + manualField.getOppoorgId() + "_" + manualField.getPeriodId() + "_" + manualField.getSchemeId();
                // An absent entry parses to null, and then the fresh one-record object from
                // setCacheRecord is stored as is.
                ManualReconciliationVo cached = JSON.parseObject(getView().getPageCache().get(cacheKey), ManualReconciliationVo.class);
                reconciliationVo = setCacheRecord(model, prefix, rowIndex, changeData, taoriamountOld);
                if (cached != null && cached.getRecordManualList() != null) {
                    // The edited record's new amount replaces its earlier one; the side's other selected records stay.
                    RecordManualVo edited = reconciliationVo.getRecordManualList().get(0);
                    BigDecimal before = BigDecimal.ZERO;
                    for (RecordManualVo vo : cached.getRecordManualList()) {
                        if (vo.getRecordId().equals(edited.getRecordId())) {
                            before = vo.getTaoriamount();
                        } else {
                            reconciliationVo.getRecordManualList().add(vo);
                        }
                    }
                    // The side of the change follows the fresh object: a non-zero debit total
                    // sends the difference to debit, otherwise to credit. A record not yet cached
                    // counts from zero. Example: cached debit 300 holds record A at 100; editing A
                    // to 60 gives change -40 and debit 260, with credit kept.
                    boolean debit = reconciliationVo.getDebitTotal().signum() != 0;
                    BigDecimal change = edited.getTaoriamount().subtract(before);
                    reconciliationVo.setDebitTotal(cached.getDebitTotal().add(debit ? change : BigDecimal.ZERO));
                    reconciliationVo.setCreditTotal(cached.getCreditTotal().add(debit ? BigDecimal.ZERO : change));
                }
                // Written back under the same key so the next edit and the operation handlers see
                // the merged list, with the edited record first.
                getView().getPageCache().put(cacheKey, SerializationUtils.toJsonString(reconciliationVo));
                // Header totals, set without a row index, show the running per-side sums.
                model.setValue(totaldebitlocal, reconciliationVo.getDebitTotal());
                model.setValue(totalcreditlocal, reconciliationVo.getCreditTotal());
            }
        }
    }

    /**
     * Each call deserializes a fresh parameter object, so swapping its organizations for a d_ row
     * changes no other reader's copy.
     */
    private ManualRelQueryParam getCacheManualVo(ChangeData changeData) {
        String customParamStr = (String) getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        if(changeData.getDataEntity().getDataEntityType().getName().startsWith("d_")){
            long oppoorgId = autoParam.getOppoorgId();
            long ownorgId = autoParam.getOwnorgId();
            autoParam.setOwnorgId(oppoorgId);
            autoParam.setOppoorgId(ownorgId);
        }
        return autoParam;
    }

    /**
     * Builds a one-record snapshot of the edited row: its filled amount, local amount, row index
     * and record id, plus the filled amount as that side's debit or credit total. Only one of the
     * two totals is set, and the caller merges the snapshot with the cached state.
     */
    private ManualReconciliationVo setCacheRecord(IDataModel model, String prefix, int rowIndex, ChangeData changeData, BigDecimal taoriamountOld) {
        BigDecimal tlocalcurSel = (BigDecimal) model.getValue(prefix + "tlocalcur", rowIndex);
        BigDecimal taoriamountSel = (BigDecimal) model.getValue(prefix + "taoriamount", rowIndex);
        ManualReconciliationVo reconciliationVo = new ManualReconciliationVo();
        List<RecordManualVo> recordManualVoList = new ArrayList<>(1);
        //记录的是本次的勾选的值，而不是最终的值
        if ("ict_relacctrecord".equals(getFormKey())) {
            if ("1".equals(model.getValue(prefix + "entrydc", rowIndex))) {
                reconciliationVo.setDebitTotal(taoriamountSel);
            } else {
                reconciliationVo.setCreditTotal(taoriamountSel);
            }
        }

        if ("ict_relcfrecord".equals(getFormKey())) {
            //折算金额与本币金额不等时，填写值要去转本币；  折算金额==本币金额 ，本币金额就是填写值，不用再进行转换
            BigDecimal oriamountSel = (BigDecimal) model.getValue(prefix + "oriamount", rowIndex);
            BigDecimal localcurSel = (BigDecimal) model.getValue(prefix + "localcur", rowIndex);
            // Cash-flow rows whose original and local amounts are equal, or whose original amount
            // is zero, keep the local amount already written by propertyChanged; otherwise the
            // local amount is filled × local / original, to 4 places with HALF_DOWN. Example:
            // 30 × 210 / 100 = 63.0000.
            if (oriamountSel.compareTo(localcurSel) == 0 || oriamountSel.signum() == 0) {
                tlocalcurSel = (BigDecimal) model.getValue(prefix + "tlocalcur", rowIndex);
            } else {
                tlocalcurSel = taoriamountSel.multiply(localcurSel).divide(new BigDecimal(String.valueOf(oriamountSel)),4,RoundingMode.HALF_DOWN);
            }
            // Writing tlocalcur back does not re-enter the amount logic, since propertyChanged
            // acts only on the taoriamount field.
            model.setValue(prefix + "tlocalcur", tlocalcurSel, rowIndex);
            // For cash-flow records, entry_cash_dc "i" counts as debit, whose header field
            // afterCreateNewData labels as the inflow sum; any other value counts as credit.
            if ("i".equals(model.getValue(prefix + "entry_cash_dc", rowIndex))) {
                reconciliationVo.setDebitTotal(taoriamountSel);
            } else {
                reconciliationVo.setCreditTotal(taoriamountSel);
            }
        }

        RecordManualVo reconVo = new RecordManualVo();
        // The index is the change data's row index. beforeDoOperation only counts these indexes,
        // while the operations themselves use the record ids.
        reconVo.setIndex(rowIndex);
        reconVo.setTaoriamount(taoriamountSel);
        reconVo.setTlocalcur(tlocalcurSel);
        // The id comes from the changed row entity's relacctrecordid field in both account and
        // cash-flow mode.
        reconVo.setRecordId(changeData.getDataEntity().getLong(prefix + "relacctrecordid"));
        recordManualVoList.add(reconVo);
        reconciliationVo.setRecordManualList(recordManualVoList);
        return reconciliationVo;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getbcacheManual();
        getdcacheManual();
        IDataModel model = this.getModel();
        String customParamStr = (String) getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        // queryVoucher's check later requires org, oppoorg, booktype, period and verifyscheme to
        // resolve as basedata, so an id that loads nothing leaves both grids unloaded.
        model.setValue("period", autoParam.getPeriodId());
        model.setValue("org", autoParam.getOwnorgId());
        model.setValue("oppoorg", autoParam.getOppoorgId());
        model.setValue("booktype", autoParam.getBooktypeId());
        model.setValue("verifyscheme", autoParam.getSchemeId());
        model.setValue("currency", autoParam.getCurrencyId());
        //获取功能类型
        String showType = autoParam.getShowType();
        model.setValue("showtype", autoParam.getShowType());
        // "type_acc" shows the account, debit/credit direction and assgrp columns. Any other show
        // type, including none, shows the cash-flow item, cash direction and assgrp_cf columns and
        // relabels the four total fields as inflow and outflow sums.
        if ("type_acc".equals(showType)) {
            //选择显示字段
            this.getView().setVisible(Boolean.FALSE, new String[]{"b_cfitem", "d_cfitem"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"b_account", "b_fullaccount", "d_account", "d_fullaccount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"b_entry_cash_dc", "d_entry_cash_dc"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"b_entrydc", "d_entrydc"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"b_assgrp", "d_assgrp"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"b_assgrp_cf", "d_assgrp_cf"});
        } else {
            modifyFieldApName("b_totaldebitlocal", new LocaleString(ResManager.loadKDString("已勾选流入方金额合计", "ManualReconciliationPlugin_20", "fi-ict-formplugin")));
            modifyFieldApName("b_totalcreditlocal", new LocaleString(ResManager.loadKDString("已勾选流出方金额合计", "ManualReconciliationPlugin_21", "fi-ict-formplugin")));
            modifyFieldApName("d_totaldebitlocal", new LocaleString(ResManager.loadKDString("已勾选流入方金额合计", "ManualReconciliationPlugin_22", "fi-ict-formplugin")));
            modifyFieldApName("d_totalcreditlocal", new LocaleString(ResManager.loadKDString("已勾选流出方金额合计", "ManualReconciliationPlugin_23", "fi-ict-formplugin")));

            this.getView().setVisible(Boolean.TRUE, new String[]{"b_cfitem", "d_cfitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"b_account", "b_fullaccount", "d_account", "d_fullaccount"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"b_entry_cash_dc", "d_entry_cash_dc"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"b_entrydc", "d_entrydc"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"b_assgrp", "d_assgrp"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"b_assgrp_cf", "d_assgrp_cf"});
        }
        // Runs after the header fields are set, because its completeness check reads them.
        queryVoucher();
    }

    /**
     * 修改字段的显示名称
     */
    private void modifyFieldApName(String fieldKey, LocaleString localeString) {
        // Replaces the field's control metadata at runtime with a new caption and fixed layout:
        // 300px width, 140px label width, field style 2, centred text and the lock setting
        // "new,edit".
        FieldAp ap = new FieldAp();
        ap.setKey(fieldKey);
        ap.setName(localeString);
        ap.setLock("new,edit");
        ap.setWidth(new LocaleString("300px"));
        ap.setLabelWidth(new LocaleString("140px"));
        ap.setFieldStyle(2);
        ap.setTextAlign("center");
        this.getView().updateControlMetadata(ap.getKey(), ap.createControl());
    }


    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The selections checked below are each side's cached edited records, not the grid's
        // checked rows; of the index lists only their sizes are used.
        String operateKey = operate.getOperateKey();
        //取得当前勾选的值
        ManualReconciliationVo breconciliationVo = getbcacheManual();
        ManualReconciliationVo dreconciliationVo = getdcacheManual();
        List<RecordManualVo> bselectRowIndexs = getSelectRowIndexs(breconciliationVo);
        List<RecordManualVo> dselectRowIndexs = getSelectRowIndexs(dreconciliationVo);
        List<Integer> bindexs = bselectRowIndexs.stream().map(RecordManualVo::getIndex).collect(Collectors.toList());
        List<Integer> dindexs = dselectRowIndexs.stream().map(RecordManualVo::getIndex).collect(Collectors.toList());
        switch (operateKey) {
            case "nextperiod":
            case "cfrnextperiod":
            case "cancelnextperiod":
            case "relieve":
            case "revoke": {
                // Next-period, cancel-next-period, relieve and revoke act on own-side records
                // only. Any cached opposite-side record, or an empty own side, cancels the
                // operation with a tip.
                if (dindexs.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择本方关联交易凭证。", "ManualReconciliationPlugin_19", "fi-ict-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (bindexs.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作数据。", "ManualReconciliationPlugin_28", "fi-ict-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (breconciliationVo != null && breconciliationVo.getRecordManualList() != null) {
                    Set<Long> recordIds = breconciliationVo.getRecordManualList().stream().map(RecordManualVo::getRecordId).collect(Collectors.toSet());
                    // One surviving cached id is enough. Only when none of the ids loads from the
                    // record entity matching the show type does the exception stop the operation
                    // and ask for a refresh.
                    QFilter filter = new QFilter("id", "in", recordIds);
                    IDataModel model = this.getModel();
                    DynamicObject dyn = null;
                    if ("type_acc".equals(model.getValue("showtype"))) {
                        dyn = BusinessDataServiceHelper.loadSingleFromCache("ict_relacctrecord","id",
                                new QFilter[]{filter});
                    } else {
                        dyn = BusinessDataServiceHelper.loadSingleFromCache("ict_relcfrecord", "id",
                                new QFilter[]{filter});
                    }
                    if (dyn == null) {
                        throw new KDBizException(ResManager.loadKDString("当前数据已经被删除，请点击刷新再重新勾选。", "ManualReconciliationPlugin_26", "fi-ict-formplugin"));
                    }
                }
                // nextperiod is cancelled here and taken through the remark dialog; closedCallBack
                // with "call_back_nextperiod" submits it. The other operations in this group go on
                // to afterDoOperation.
                if (operateKey.equals("nextperiod")) {
                    ManualReconciliationPlugin.showOpenedView(this.getView(), new CloseCallBack(this, "call_back_nextperiod"));
                    args.setCancel(true);
                }
                break;
            }
            case "manualreconciliation": {
                IDataModel model = this.getModel();
                BigDecimal b_totaldebitlocal = (BigDecimal) model.getValue("b_totaldebitlocal");
                BigDecimal b_totalcreditlocal = (BigDecimal) model.getValue("b_totalcreditlocal");
                BigDecimal d_totaldebitlocal = (BigDecimal) model.getValue("d_totaldebitlocal");
                BigDecimal d_totalcreditlocal = (BigDecimal) model.getValue("d_totalcreditlocal");
                // When both sides have records, partial reconciliation on both sides is refused,
                // and unequal combined totals redirect to the remark dialog, whose callback runs
                // the reconciliation. Example: own debit 500 against opposite credit 500 proceeds
                // at once; against opposite credit 480 the dialog opens.
                if (bindexs.size() > 0 && dindexs.size() > 0) {
                    //双方都有凭证被勾选，此时必须一方为完全勾稽，若都是部分勾稽，则提示不能双边都是部分勾稽
                    boolean checkResult = checkSingAmt(bselectRowIndexs, dselectRowIndexs);
                    if (checkResult) {
                        this.getView().showTipNotification(ResManager.loadKDString("勾稽必须满足一方完全勾稽。", "ManualReconciliationPlugin_11", "fi-ict-formplugin"));
                        args.setCancel(true);
                        return;
                    }

                    // The combined sums add the header totals kept by propertyChanged: own plus
                    // opposite debit against own plus opposite credit.
                    BigDecimal totaldebitlocal = b_totaldebitlocal.add(d_totaldebitlocal);
                    BigDecimal totalcreditlocal = b_totalcreditlocal.add(d_totalcreditlocal);
                    //借贷合计不等时，弹出提示框
                    if (totaldebitlocal.compareTo(totalcreditlocal) != 0) {
                        ManualReconciliationPlugin.showOpenedView(this.getView(), new CloseCallBack(this, "call_back_manual"));
                        args.setCancel(true);
                        return;
                    }
                } else if (bindexs.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选本方凭证。", "ManualReconciliationPlugin_15", "fi-ict-formplugin"));
                    args.setCancel(true);
                }
                beforeDoOperationParam(operate, breconciliationVo, dreconciliationVo);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 校验勾稽信息
     */
    private boolean checkSingAmt(List<RecordManualVo> bselectRowIndexs, List<RecordManualVo> dselectRowIndexs) {
        boolean checkResult = true;
        List<Integer> b_entry = getSelectRowIndexs("b_");
        List<Integer> d_select = getSelectRowIndexs("d_");
        DynamicObjectCollection bColl = this.getModel().getEntryEntity("b_entryentity");
        DynamicObjectCollection dColl = this.getModel().getEntryEntity("d_entryentity");
        boolean bSingAmt = true;
        // The loop stops at the first differing row. Checked rows from other pages convert to
        // indexes outside 0 to size−1, so they never match.
        for (int i = 0; i < bColl.size() && bSingAmt; i++) {
            DynamicObject dyn = bColl.get(i);
            if (bSingAmt && b_entry.contains(i)) {
                //有一行的填报不等于本次需要全部勾稽就是一方部分勾稽 阻断提交
                if (dyn.getBigDecimal("b_noriamount").compareTo(dyn.getBigDecimal("b_taoriamount")) != 0) {
                    bSingAmt = false;
                }
            }
        }
        boolean dSingAmt = true;
        for (int i = 0; i < dColl.size() && dSingAmt; i++) {
            DynamicObject dyn = dColl.get(i);
            if (dSingAmt && d_select.contains(i)) {
                //有一行的填报不等于本次需要全部勾稽就是一方部分勾稽 阻断提交
                if (dyn.getBigDecimal("d_noriamount").compareTo(dyn.getBigDecimal("d_taoriamount")) != 0) {
                    dSingAmt = false;
                }
            }
        }
        if (!bSingAmt && !dSingAmt) {
            //双方都为部分勾稽
            checkResult = true;
        } else {
            //有一方部分勾稽或全部勾稽
            checkResult = false;
        }
        return checkResult;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Hands the form's own custom parameters back to the parent form on close.
        super.beforeClosed(e);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getView().returnDataToParent(customParams);
    }


    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, String> returnMap = (Map) closedCallBackEvent.getReturnData();
        // A dialog closed without return data does nothing; otherwise its "remark" goes into the
        // option of the operation run here.
        if (returnMap == null) {
            return;
        }
        ManualReconciliationVo breconciliationVo = getbcacheManual();
        ManualReconciliationVo dreconciliationVo = getdcacheManual();
        if ("call_back_manual".equals(actionId)) {
            String remark = returnMap.get("remark");
            OperateOption option = OperateOption.create();
            option.setVariableValue("remark", remark);
            // The reconciliation runs on the ict_manual_reconciliation entity with this form's
            // full data entity; each side's selection travels in the option.
            setOperationParam(option, breconciliationVo, dreconciliationVo);
            //执行手工对账
            OperationResult result = OperationServiceHelper.executeOperate("manualreconciliation",
                    "ict_manual_reconciliation", new DynamicObject[]{this.getModel().getDataEntity(Boolean.TRUE.booleanValue())}, option);
            // On success both grids are reloaded and the totals and cache keys are cleared, so the
            // next edit starts from an empty cache.
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("勾稽完成。", "ManualReconciliationPlugin_1", "fi-ict-formplugin"));
                //重新查询凭证数据
                queryVoucher();
                //清空汇总信息
                clearCheckAmt();
                clearCacheKey();
            } else {
                this.getView().showTipNotification(result.getMessage());
            }
        }
        //提交转下期
        if ("call_back_nextperiod".equals(actionId)) {
            String remark = returnMap.get("remark");
            OperateOption option = OperateOption.create();
            option.setVariableValue("remark", remark);
            option.setVariableValue("isStrict", "false");
            // Submits the cached own-side record ids to the record entity's nextperiod operation
            // with isStrict "false". On failure the first validation error's first message is
            // shown. When that lookup throws, for example because there are no validation errors,
            // the result's own message is shown instead.
            OperationResult result = OperationServiceHelper.executeOperate("nextperiod",
                    this.getFormKey(), this.getSelectRowKey("b_", breconciliationVo.getRecordManualList()).toArray(), option);
            if (result.isSuccess()) {
                execOpResult(result, ResManager.loadKDString("提交转下期成功。", "ManualReconciliationPlugin_12", "fi-ict-formplugin"));
            } else {
                try {
                    this.getView().showTipNotification(((OperateErrorInfo) ((ValidateResult) result.getValidateResult()
                            .getValidateErrors().get(0)).getAllErrorInfo().get(0)).getMessage());
                } catch (Exception ec) {
                    this.getView().showTipNotification(result.getMessage());
                }

            }
        }
    }

    /**
     * 获取本方缓存数据
     */
    private ManualReconciliationVo getbcacheManual() {
        // Own side's cached state, keyed by own org, opposite org, period and scheme; null when
        // the page cache holds nothing under the key.
        String customParamStr = (String) getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        String bcacheKey = "IctManualReconciliation_" + autoParam.getOwnorgId() + "_" + autoParam.getOppoorgId() + "_" + autoParam.getPeriodId() + "_" + autoParam.getSchemeId();
        String bcacheManual = getView().getPageCache().get(bcacheKey);
        return JSON.parseObject(bcacheManual, ManualReconciliationVo.class);
    }

    /**
     * 获取对方缓存数据
     */
    private ManualReconciliationVo getdcacheManual() {
        String customParamStr = (String) getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        // Opposite side's key swaps the two organization ids, matching what propertyChanged builds
        // for d_ rows.
        String dcacheKey = "IctManualReconciliation_" + autoParam.getOppoorgId() + "_" + autoParam.getOwnorgId() + "_" + autoParam.getPeriodId() + "_" + autoParam.getSchemeId();
        String dcacheManual = getView().getPageCache().get(dcacheKey);
        return JSON.parseObject(dcacheManual, ManualReconciliationVo.class);
    }

    /**
     * 设置自定义操作参数
     */
    private void setOperationParam(OperateOption option, ManualReconciliationVo breconciliationVo, ManualReconciliationVo dreconciliationVo) {
        // Options for the reconciliation run from the dialog callback. Each side's selection is
        // the JSON of its cached record list, an empty list when that side has nothing cached, and
        // current_time is copied from the page cache entry "expritime".
        option.setVariableValue("current_time", getPageCache().get("expritime"));
        option.setVariableValue("source", "manualreconciliation");
        option.setVariableValue("showtype", (String) getModel().getValue("showtype"));
        option.setVariableValue("select_b_entryentity", SerializationUtils.toJsonString(getSelectRowIndexs(breconciliationVo)));
        option.setVariableValue("select_d_entryentity", SerializationUtils.toJsonString(getSelectRowIndexs(dreconciliationVo)));

    }

    /**
     * 操作前自定义参数
     */
    private void beforeDoOperationParam(FormOperate operate, ManualReconciliationVo breconciliationVo, ManualReconciliationVo dreconciliationVo) {
        //没有本方缓存数据时不设置参数
        if (breconciliationVo == null) {
            return;
        }
        // Adds to the operation's own option the same values as setOperationParam, plus an empty
        // remark and the JSON list of own-side record ids.
        operate.getOption().setVariableValue("remark", "");
        operate.getOption().setVariableValue("source", "manualreconciliation");
        operate.getOption().setVariableValue("showtype", (String) getModel().getValue("showtype"));
        operate.getOption().setVariableValue("select_b_entryentity", SerializationUtils.toJsonString(getSelectRowIndexs(breconciliationVo)));
        operate.getOption().setVariableValue("select_d_entryentity", SerializationUtils.toJsonString(getSelectRowIndexs(dreconciliationVo)));
        operate.getOption().setVariableValue("current_time", getPageCache().get("expritime"));
        operate.getOption().setVariableValue("select_b_ids", SerializationUtils.toJsonString(getSelectRowKey("b_", breconciliationVo.getRecordManualList())));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        EntryGrid d_entry = (EntryGrid) getControl("d_entryentity");
        int[] d_select = d_entry.getSelectRows();
        ManualReconciliationVo breconciliationVo = getbcacheManual();
        getdcacheManual();
        // The next-period family is refused here when any row is checked in the opposite grid;
        // this check is on grid selection, not on the cache.
        if (Arrays.asList("nextperiod", "cfrnextperiod", "cancelnextperiod").contains(operateKey) && d_select.length > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许勾选对方凭证。", "ManualReconciliationPlugin_27", "fi-ict-formplugin"));
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        // Only after the form operation succeeds is the matching backend operation run on the
        // record entity chosen by show type, over the cached own-side record ids with isStrict
        // "false". Each branch then reloads through execOpResult.
        if (opResult.isSuccess()) {
            switch (operateKey) {
                case "nextperiod":
                    OperationResult result = OperationServiceHelper.executeOperate("nextperiod",
                            this.getFormKey(), this.getSelectRowKey("b_", breconciliationVo.getRecordManualList()).toArray(), option);
                    execOpResult(result, ResManager.loadKDString("提交转下期成功。", "ManualReconciliationPlugin_12", "fi-ict-formplugin"));
                    break;
                case "cfrnextperiod":
                    result = OperationServiceHelper.executeOperate("cfrnextperiod",
                            this.getFormKey(), this.getSelectRowKey("b_", breconciliationVo.getRecordManualList()).toArray(), option);
                    execOpResult(result, ResManager.loadKDString("审核转入下期成功。", "ManualReconciliationPlugin_14", "fi-ict-formplugin"));
                    break;
                case "cancelnextperiod":
                    if (d_select.length > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许勾选对方凭证。", "ManualReconciliationPlugin_27", "fi-ict-formplugin"));
                        return;
                    }
                    // Cancelling is allowed only when every cached record is still marked as moved
                    // to the next period. The first unmarked record stops with a tip; otherwise
                    // the backend "cannextperiod" operation runs.
                    Set<Long> recordIds = breconciliationVo.getRecordManualList().stream().map(RecordManualVo::getRecordId).collect(Collectors.toSet());
                    QFilter filter = new QFilter("id", "in", recordIds);
                    IDataModel model = this.getModel();
                    DynamicObjectCollection records = null;
                    if ("type_acc".equals(model.getValue("showtype"))) {
                        records = QueryServiceHelper.query("ict_relacctrecord", "isnextperiod",
                                new QFilter[]{filter});
                    } else {
                        records = QueryServiceHelper.query("ict_relcfrecord", "isnextperiod",
                                new QFilter[]{filter});
                    }
                    //存在未转入下期的数据时不能撤销
                    for (DynamicObject dynamicObject : records) {
                        boolean isnext = dynamicObject.getBoolean("isnextperiod");
                        if (!isnext) {
                            this.getView().showTipNotification(ResManager.loadKDString("不能撤销转入下期，请重新勾选。", "ManualReconciliationPlugin_29", "fi-ict-formplugin"));
                            return;
                        }
                    }
                    result = OperationServiceHelper.executeOperate("cannextperiod",
                            this.getFormKey(), this.getSelectRowKey("b_", breconciliationVo.getRecordManualList()).toArray(), option);
                    execOpResult(result, ResManager.loadKDString("撤销转入下期成功。", "ManualReconciliationPlugin_13", "fi-ict-formplugin"));

                    break;
                case "relieve":
                    result = OperationServiceHelper.executeOperate("relieve",
                            this.getFormKey(), this.getSelectRowKey("b_", breconciliationVo.getRecordManualList()).toArray(), option);
                    // A failed relieve or revoke marks the form operation failed and hides its
                    // message, so only the tip from execOpResult is shown.
                    if (!result.isSuccess()) {
                        args.getOperationResult().setSuccess(result.isSuccess());
                        args.getOperationResult().setShowMessage(false);
                    }
                    execOpResult(result, result.getMessage());
                    break;
                case "revoke":
                    result = OperationServiceHelper.executeOperate("revoke",
                            this.getFormKey(), this.getSelectRowKey("b_", breconciliationVo.getRecordManualList()).toArray(), option);

                    if (!result.isSuccess()) {
                        args.getOperationResult().setSuccess(result.isSuccess());
                        args.getOperationResult().setShowMessage(false);
                    }
                    execOpResult(result, result.getMessage());
                    break;
                case "manualreconciliation":
                    // A reconciliation reaching here passed beforeDoOperation without the dialog,
                    // so it is reported and the form reset in this handler.
                    this.getView().showSuccessNotification(ResManager.loadKDString("勾稽完成。", "ManualReconciliationPlugin_1", "fi-ict-formplugin"));
                    //重新查询凭证数据
                    queryVoucher();
                    //清空汇总信息
                    clearCheckAmt();
                    clearCacheKey();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 刷新界面并提示操作结果
     **/
    private void execOpResult(OperationResult result, String successMsg) {
        //重新查询凭证数据
        queryVoucher();
        //清空汇总信息
        clearCheckAmt();
        clearCacheKey();
        if (result.isSuccess()) {
            if (Objects.nonNull(successMsg)) {
                this.getView().showSuccessNotification(successMsg);
            }
        } else {
            // The first validation error is shown; a failure without one shows the result's message.
            if (result.getValidateResult().getValidateErrors().isEmpty()) {
                this.getView().showTipNotification(result.getMessage());
                return;
            }
            OperateErrorInfo operateErrorInfo = (OperateErrorInfo) ((ValidateResult) result.getValidateResult().getValidateErrors().get(0)).getAllErrorInfo().get(0);
            this.getView().showTipNotification(operateErrorInfo.getMessage());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "refresh" clears totals and cache keys, then reloads both grids. "baritemap6" clears the
        // same and unchecks every row of both grids without reloading.
        switch (itemKey) {
            case "refresh":
                clearCheckAmt();
                clearCacheKey();
                queryVoucher();
                break;
            case "baritemap6":
                clearCheckAmt();
                clearCacheKey();
                getGridControlByPrefix("b_").selectRows(new int[0], -1);
                getGridControlByPrefix("d_").selectRows(new int[0], -1);
                break;
            default:
                break;
        }
    }

    /**
     * Removes both sides' cached selections, using the same two key layouts as getbcacheManual and
     * getdcacheManual.
     */
    private void clearCacheKey() {
        String customParamStr = (String) getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam manualField = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        String cacheOwnKey = "IctManualReconciliation_" + manualField.getOwnorgId() + "_" + manualField.getOppoorgId() + "_" + manualField.getPeriodId() + "_" + manualField.getSchemeId();
        String cacheOppKey = "IctManualReconciliation_" + manualField.getOppoorgId() + "_" + manualField.getOwnorgId() + "_" + manualField.getPeriodId() + "_" + manualField.getSchemeId();
        getView().getPageCache().remove(cacheOwnKey);
        getView().getPageCache().remove(cacheOppKey);
    }

    // region       ----查询条件面板基本校验
    private boolean checkFieldIsOk() {
        // Collects one comma-ended message per empty header field; the last comma is cut off and
        // all messages appear in a single tip. Returns false when any field is empty.
        boolean checkResult = true;
        StringBuilder errorMsg = new StringBuilder();
        IDataModel model = this.getModel();
        //面板基本信息判空
        checkIsNull(((DynamicObject) model.getValue("org")), ResManager.loadKDString("本方组织不能为空。", "ManualReconciliationPlugin_4", "fi-ict-formplugin"), errorMsg);
        checkIsNull(((DynamicObject) model.getValue("oppoorg")), ResManager.loadKDString("对方组织不能为空。", "ManualReconciliationPlugin_5", "fi-ict-formplugin"), errorMsg);
        checkIsNull(((DynamicObject) model.getValue("booktype")), ResManager.loadKDString("账簿类型不能为空。", "ManualReconciliationPlugin_6", "fi-ict-formplugin"), errorMsg);
        checkIsNull(((DynamicObject) model.getValue("period")), ResManager.loadKDString("期间不能为空。", "ManualReconciliationPlugin_7", "fi-ict-formplugin"), errorMsg);
        checkIsNull(((DynamicObject) model.getValue("verifyscheme")), ResManager.loadKDString("对账方案不能为空。", "ManualReconciliationPlugin_8", "fi-ict-formplugin"), errorMsg);

        if (null != errorMsg && errorMsg.length() > 0) {
            checkResult = false;
            getView().showTipNotification(errorMsg.substring(0, errorMsg.length() - 1));
        }
        return checkResult;
    }


    /**
     * Appends the message and a comma when the value is null. The return value is always false, so
     * the caller judges by the builder's length.
     */
    private boolean checkIsNull(DynamicObject dynamicObject, String errorMsg, StringBuilder msg) {
        if (null == dynamicObject) {
            msg.append(errorMsg).append(",");
        }
        return false;
    }

    /**
     * Same rule for a string value.
     */
    private boolean checkIsNull(String str, String errorMsg, StringBuilder msg) {
        if (null == str) {
            msg.append(errorMsg).append(",");
        }
        return false;
    }

    // endregion    ----查询条件面板基本校验

    /**
     * 查询凭证数据
     */
    private void queryVoucher() {
        // Stops after checkFieldIsOk's tip when the header is incomplete. The own grid is loaded
        // with the parameter as given, and the opposite grid with a clone whose organizations are
        // swapped, so each grid shows records from its own organization's side. A failed clone
        // becomes a KDBizException carrying its message.
        if (!checkFieldIsOk()) {
            return;
        }
        String customParamStr = (String) getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        //设置分录字段值
        // 本方分录
        updateEntryData("b_entryentity", autoParam, fieldName);
        //对方分录，本方与对方组织互换
        final ManualRelQueryParam autoParamClone;
        try {
            autoParamClone = (ManualRelQueryParam) autoParam.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e.getMessage());
        }
        autoParamClone.setOwnorgId(autoParam.getOppoorgId());
        autoParamClone.setOppoorgId(autoParam.getOwnorgId());
        updateEntryData("d_entryentity", autoParamClone, fieldName);

    }


    /**
     * Gets the full id list from the handle for the show type, but compiles row data only for the
     * current page's ids. The model holds one page, while the entity state reports the full row
     * count, page size and start index for the grid's paging.
     */
    private void updateEntryData(String entryName, ManualRelQueryParam param, String[] fieldName) {
        // 1.1 获得所有待写入的记录id
        List<Long> ids = GetVchDataHandleFactory.getHandle(param.getShowType()).init(param).getRelRecordIds();
        // 行数
        int rowCount = ids.size();


        final EntryGrid grid = getGridControl(entryName);
        // 2.1.分页大小
        final int pageRow = grid.getPageRow();
        // 2.2.当前第几页
        AbstractGrid.GridState entryState = grid.getEntryState();
        final Integer currentPageIndex = entryState.getCurrentPageIndex();
        // 2.3.获取本页第一行的序号
        // A later page past the rows left after a refresh or reconciliation starts at the end: an empty page.
        int fromIndex = Math.min(grid.getEntryData().getStartIndex(), rowCount);
        // 2.4.计算本页结束行序号
        int toIndex = (rowCount - fromIndex) > pageRow ? currentPageIndex * pageRow : rowCount;
        final List<Long> pageIds = ids.subList(fromIndex, toIndex);

        // 1.2 查询当前页的相关信息
        List<Map<String, Object>> tablePageOneValueList = GetVchDataHandleFactory.getHandle(param.getShowType())
                .init(param).compile(pageIds);


        TableValueSetter vs = new TableValueSetter();
        final String prefix = entryName.startsWith("b_") ? "b_" : "d_";
        Arrays.stream(fieldName).forEach(fld -> vs.addField(prefix + fld));
        // Each row's values are taken from its map by bare field name, so a name absent from the
        // map gives a null cell.
        tablePageOneValueList.stream().map(objectMap -> Arrays.stream(fieldName).map(objectMap::get)
                .toArray()).forEach(vs::addRow);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        final DataEntityState dataEntityState = model.getDataEntity(true).getDataEntityState();
        // Rows are cleared and recreated, so amounts filled on the previous page are not kept in
        // the model, while the cached selections stay as they were.
        model.getEntryEntity(entryName).clear();
        model.beginInit(); // 要求成对出现
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit(); // 要求成对出现
        // 设置分录总行数
        dataEntityState.setEntryRowCount(entryName, rowCount);
        // 设置分录分页大小
        dataEntityState.setEntryPageSize(entryName, pageRow);
        // 设置分录初始行索引
        dataEntityState.setEntryStartRowIndex(entryName, fromIndex);
        getView().updateView(entryName);
    }


    /**
     * 清空汇总信息
     */
    private void clearCheckAmt() {
        // Zeroes only the four header totals and leaves the cache alone, so callers pair this with
        // clearCacheKey.
        this.getModel().setValue("b_totaldebitlocal", BigDecimal.ZERO);
        this.getModel().setValue("b_totalcreditlocal", BigDecimal.ZERO);
        this.getModel().setValue("d_totaldebitlocal", BigDecimal.ZERO);
        this.getModel().setValue("d_totalcreditlocal", BigDecimal.ZERO);
    }

    /**
     * 判断本位币和折算币别是否相同
     */
    private boolean isEqLocalCur(String prefix, int rowIndex) {
        // True when the row has no local currency, or when both currency fields hold the same id;
        // false when only the currency is empty or the ids differ.
        DynamicObject currency = (DynamicObject) this.getModel().getValue(prefix + "currency", rowIndex);
        DynamicObject currencyLoc = (DynamicObject) this.getModel().getValue(prefix + "currencyloc", rowIndex);
        if (currencyLoc == null) {
            return true;
        }
        if (currency != null && currencyLoc != null && currency.getLong("id") == currencyLoc.getLong("id")) {
            return true;
        }
        return false;
    }

    /**
     * 获取勾选行的行号
     */
    private List<Integer> getSelectRowIndexs(String prefix) {
        // Converts the grid's selected rows to indexes within the loaded page by subtracting the
        // page's start index. Example: start 100 with rows 100 and 103 selected gives 0 and 3.
        final EntryGrid grid = getGridControlByPrefix(prefix);
        int startIndex = grid.getEntryData().getStartIndex();     // start with "startIndex,1,2,3..."
        int[] rows = grid.getSelectRows();            //实际上是(统一的)物理行号
        List<Integer> bselectedn = new ArrayList<Integer>(rows.length);
        for (int i : rows) {
            bselectedn.add(i - startIndex); //分页物理行号
        }
        return bselectedn;
    }

    /**
     * 获取勾选行的行号
     */
    private List<RecordManualVo> getSelectRowIndexs(ManualReconciliationVo reconciliationVo) {
        // Returns an empty list for a side with no cached state, otherwise the cached object's own
        // record list.
        if (reconciliationVo == null) {
            return new ArrayList<>();
        }
        return reconciliationVo.getRecordManualList();
    }

    /**
     * 获取勾选行的单据内码
     */
    private List<Long> getSelectRowKey(String prefix, List<RecordManualVo> recordManualList) {
        // Record ids in list order, duplicates kept; the prefix plays no part.
        return recordManualList.stream().map(RecordManualVo::getRecordId).collect(Collectors.toList());
    }

    /**
     * 弹出提示框
     */
    protected static void showOpenedView(IFormView view, CloseCallBack closeCallBack) {
        // Without a view nothing opens. Otherwise the alert dialog opens, and on close the
        // callback's action id routes closedCallBack, which reads "remark" from the returned map.
        if (null == view) {
            return;
        }
        AlertFromUtils.openAlertFrom(view, closeCallBack);
    }

    /**
     * 获取功能类型
     */
    private String getFormKey() {
        // "type_acc" maps to the account record entity, and any other show type, including none,
        // to the cash-flow one. The result picks the backend entity for operations and the amount
        // branch in setCacheRecord.
        String customParamStr = (String) this.getView().getFormShowParameter().getCustomParam("autoParam");
        ManualRelQueryParam autoParam = SerializationUtils.fromJsonString(customParamStr, ManualRelQueryParam.class);
        String showType = autoParam.getShowType();
        return "type_acc".equals(showType) ? "ict_relacctrecord"
                : "ict_relcfrecord";
    }

    /**
     * 工具方法,获取Grid控件
     */
    private EntryGrid getGridControlByPrefix(String prefix) {
        // Grid control named by the prefix plus "entryentity", so b_entryentity or d_entryentity.
        return this.getView().getControl(prefix + "entryentity");

    }

    private EntryGrid getGridControl(String entryName) {
        return this.getView().getControl(entryName);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs only for show type exactly "type_cf". On both grids it relabels the currency
        // column, labels the oriamount, aoriamount, noriamount and taoriamount columns as
        // converted amount, and labels their local counterparts as local currency amount.
        if ("type_cf".equals(this.getModel().getValue("showtype"))) {
            //分录显示名称替换
            LocaleString currencyString = new LocaleString(ResManager.loadKDString("币别", "IctPullVchEntryCfData_2", "fi-ict-formplugin"));
            LocaleString convertAmt = new LocaleString(ResManager.loadKDString("折算金额", "IctPullVchEntryCfData_1", "fi-ict-formplugin"));
            LocaleString localAmt = new LocaleString(ResManager.loadKDString("本币金额", "IctPullVchEntryCfData_0", "fi-ict-formplugin"));

            final BasedataEdit b_currency = this.getView().getControl("b_currency");
            b_currency.setCaption(currencyString);
            final BasedataEdit d_currency = this.getView().getControl("d_currency");
            d_currency.setCaption(currencyString);

            final AmountEdit b_taoriamount = this.getView().getControl("b_taoriamount");
            b_taoriamount.setCaption(convertAmt);
            final AmountEdit b_tlocalcur = this.getView().getControl("b_tlocalcur");
            b_tlocalcur.setCaption(localAmt);

            final AmountEdit b_oriamount = this.getView().getControl("b_oriamount");
            b_oriamount.setCaption(convertAmt);
            final AmountEdit b_localcur = this.getView().getControl("b_localcur");
            b_localcur.setCaption(localAmt);

            final AmountEdit b_aoriamount = this.getView().getControl("b_aoriamount");
            b_aoriamount.setCaption(convertAmt);
            final AmountEdit b_alocalcur = this.getView().getControl("b_alocalcur");
            b_alocalcur.setCaption(localAmt);

            final AmountEdit b_noriamount = this.getView().getControl("b_noriamount");
            b_noriamount.setCaption(convertAmt);
            final AmountEdit b_nlocalcur = this.getView().getControl("b_nlocalcur");
            b_nlocalcur.setCaption(localAmt);

            final AmountEdit d_taoriamount = this.getView().getControl("d_taoriamount");
            d_taoriamount.setCaption(convertAmt);
            final AmountEdit d_tlocalcur = this.getView().getControl("d_tlocalcur");
            d_tlocalcur.setCaption(localAmt);

            final AmountEdit d_oriamount = this.getView().getControl("d_oriamount");
            d_oriamount.setCaption(convertAmt);
            final AmountEdit d_localcur = this.getView().getControl("d_localcur");
            d_localcur.setCaption(localAmt);

            final AmountEdit d_aoriamount = this.getView().getControl("d_aoriamount");
            d_aoriamount.setCaption(convertAmt);
            final AmountEdit d_alocalcur = this.getView().getControl("d_alocalcur");
            d_alocalcur.setCaption(localAmt);

            final AmountEdit d_noriamount = this.getView().getControl("d_noriamount");
            d_noriamount.setCaption(convertAmt);
            final AmountEdit d_nlocalcur = this.getView().getControl("d_nlocalcur");
            d_nlocalcur.setCaption(localAmt);
        }
    }
}
