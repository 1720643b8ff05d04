/*
 * Drives the edit form of an inter-company reconciliation scheme, whose entry rows hold either an
 * account with its account table or a cash flow item, depending on the header transaction type.
 * Load and property-change events switch which columns are visible and required, clear values that
 * no longer fit, and enable each row's account cell only once that row has an account table.
 * Before-F7 listeners narrow the account, cash flow item and both assist-group lookups using the
 * current row and the creating or using organization. When the account lookup closes, the selected
 * accounts spread over new rows. Import data is checked, and account ids are filled in from
 * organization, table and account numbers.
 */
package kd.fi.ict.formplugin;

import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.constant.VerifySchemeField;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.util.AccountServiceHelper;
import kd.fi.ict.util.QFBuilder;

/**
 * 对账方案编辑插件
 *
 */
public class IctReconSchemaEditPlugin extends AbstractBillPlugIn {
    /**
     * Custom form parameter key marking the view as opened for personalized data;
     * getIsPersonalizeData reads the same key as a literal.
     */
    private static final String ISPERSONALIZEDATA = "isPersonalizeData";



    /**
     * A new bill gets column visibility, required flags and account-cell enablement from its
     * default transaction type.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        initSetTransactionItem();
    }

    /**
     * A loaded bill is laid out like a new one, and the personalization locks are applied after
     * that.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        initSetTransactionItem();
        personalizeEnable();
    }

    /**
     * String.valueOf turns an empty value into the text "null", which setTransactionItem compares
     * with the cash-flow type like any other value; the row enablement then follows each row's
     * table.
     */
    private void initSetTransactionItem() {
        String type = String.valueOf(getModel().getValue("transactiontype"));
        setTransactionItem(type);
        setAcctEnable();
    }

    /**
     * The two assist-group fields share f7Assgrp, which tells them apart by the field key of the
     * control that fired.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        accountListener();
        cashitemListener();
        otherAssgrpListener();
        commonAssgrpListener();
    }

    private void otherAssgrpListener() {
        BasedataEdit otherAssgrp = this.getView().getControl("interiorassgrp");
        otherAssgrp.addBeforeF7SelectListener(this::f7Assgrp);
    }

    private void commonAssgrpListener() {
        BasedataEdit commonAssgrp = this.getView().getControl("commonassgrp");
        commonAssgrp.addBeforeF7SelectListener(this::f7Assgrp);
    }

    /**
     * Narrows the assist-type lookup to types carried by the row's cash flow item (cash-flow mode)
     * or account (any other mode), excludes ids already used by the other assist field, and falls
     * back to flex-property entries for interiorassgrp when the item carries no matching type.
     */
    private void f7Assgrp(final BeforeF7SelectEvent evt) {
        // qfId stays null while the row has no account or cash flow item, and that null later
        // selects the match-nothing filter.
        QFilter qfId = null;
        List<Long> idLst = new ArrayList<>(0);
        String fieldKey = ((BasedataEdit) evt.getSource()).getFieldKey();
        if (TransactionType.CASH_FLOW.getTransactionType().equals(this.getModel().getValue("transactiontype"))) {
            DynamicObject accountOrCashItem = (DynamicObject) this.getModel().getValue("cashflowitem", evt.getRow());
            if (Objects.nonNull(accountOrCashItem)) {
                qfId = new QFilter("id", "=", accountOrCashItem.getPkValue());
                if ("interiorassgrp".equals(fieldKey)) {
                    // The internal assist group accepts only types sourced from the four value
                    // sources in getValueSource.
                    qfId.and(new QFilter("assistentry.asstypeid.valuesource", "in", getValueSource()));
                }
                if ("commonassgrp".equals(fieldKey)) {
                    // The common assist group accepts any type whose value source is neither empty
                    // nor bos_assistantdata_detail.
                    qfId.and(new QFilter("assistentry.asstypeid.valuesource", "!=", ""));
                    qfId.and(new QFilter("assistentry.asstypeid.valuesource", "!=", "bos_assistantdata_detail"));
                }
                // The query yields one row per assist entry of the item, so idLst holds the
                // matching assist type ids.
                idLst = QueryServiceHelper.query("gl_cashflowitem", "assistentry.asstypeid.id",
                    new QFilter[]{qfId}).stream().map(v -> v.getLong("assistentry.asstypeid.id")).collect(Collectors.toList());
                // When the cash flow item carries no qualifying type, the internal group offers
                // every flex property entry whose value source is in the helper's list.
                if ("interiorassgrp".equals(fieldKey) && (idLst.size() == 0 || idLst.isEmpty())) {
                    List<String> valuesourceList = AccountServiceHelper.getValueSource();

                    idLst = selectEntryId(valuesourceList);

                }
            }
        } else {
            // Same logic as the cash-flow branch, run against the account's check item entries in
            // bd_accountview.
            DynamicObject accountOrCashItem = (DynamicObject) this.getModel().getValue("account", evt.getRow());
            if (Objects.nonNull(accountOrCashItem)) {
                qfId = new QFilter("id", "=", accountOrCashItem.getPkValue());
                if ("interiorassgrp".equals(fieldKey)) {
                    qfId.and(new QFilter("checkitementry.asstactitem.valuesource", "in", getValueSource()));
                }
                if ("commonassgrp".equals(fieldKey)) {
                    qfId.and(new QFilter("checkitementry.asstactitem.valuesource", "!=", ""));
                    qfId.and(new QFilter("checkitementry.asstactitem.valuesource", "!=", "bos_assistantdata_detail"));
                }
                idLst = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem.id",
                    new QFilter[]{qfId}).stream().map(v -> v.getLong("checkitementry.asstactitem.id")).collect(Collectors.toList());
                // Same fallback for an account with no qualifying check item.
                if ("interiorassgrp".equals(fieldKey) && (idLst.size() == 0 || idLst.isEmpty())) {
                    List<String> valuesourceList = AccountServiceHelper.getValueSource();
                    idLst = selectEntryId(valuesourceList);
                }
            }
        }
        if (Objects.nonNull(qfId)) {
            // 对于commonassgrp进行过滤
            if (fieldKey.equals("commonassgrp")) {
                // The cast to Long makes List.remove remove by value, not by index, so the id held
                // in interiorassgrp_id is dropped from the common list.
                idLst.remove((Long) this.getModel().getValue("interiorassgrp_id"));
            }
            // 对于内部辅助属性进行过滤
            if (fieldKey.equals("interiorassgrp")) {
                DynamicObjectCollection commonassgrpColl = (DynamicObjectCollection) this.getModel().getValue("commonassgrp");
                // Ids already picked in the multi-valued common field, read from each item's
                // fbasedataid_id, cannot be picked again as the internal group.
                idLst.removeAll(commonassgrpColl.stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList()));
            }
            // The item-level filter is replaced by a plain id list; if every id was removed, the
            // list matches nothing.
            qfId = new QFilter("id", "in", idLst);
        } else {
            // With no account or cash flow item in the row, id = 0 leaves the lookup list empty.
            qfId = new QFilter("id", "=", 0);
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Added to the filters the list already has, not replacing them.
        showParameter.getListFilterParameter().getQFilters().add(qfId);
    }

    /**
     * Returns a new mutable list on each call, so callers may change it.
     */
    private static List<String> getValueSource() {
        return new ArrayList<>(Arrays.asList("bd_customer", "bd_supplier", "bd_bizpartner", "bos_org"));
    }

    /**
     * Builds an IN clause by joining the values with "', '" and wrapping the result in quotes; for
     * example ["bd_customer", "bos_org"] gives in ('bd_customer', 'bos_org'). It then returns the
     * fentryid of every matching row, run on the sys route.
     */
    public static List<Long> selectEntryId(List<String> valuesourceList) {

        StringBuilder sqlReadBDInfo = new StringBuilder();
        String valuesources = StringUtils.join(valuesourceList.toArray(), "', '");
        sqlReadBDInfo.append("select fentryid from t_bas_flex_property ");
        sqlReadBDInfo.append("where fvaluesource in ('").append(valuesources).append("')");
        // 查询核算项目数据
        List<Long> idList = DB.query(DBRoute.of("sys"), sqlReadBDInfo.toString(),
            new ResultSetHandler<List<Long>>() {
                // Reads every row in order and keeps duplicates, so the list has one entry per
                // matching property row.
                public List<Long> handle(ResultSet reader) throws Exception {
                    List<Long> rows = new ArrayList<>(50);
                    while (reader.next()) {
                        Long entryid = Long.valueOf(reader.getLong("fentryid"));
                        rows.add(entryid);
                    }
                    return rows;
                }
            });
        // 返回结果
        return idList;
    }

    /**
     * 科目过滤
     */
    private void accountListener() {
        BasedataEdit account = this.getView().getControl("account");
        account.addBeforeF7SelectListener(evt -> {
            // A row without an account table uses table id 0 in the filters below.
            DynamicObject accounttable = (DynamicObject) this.getModel().getValue("e_accounttable", evt.getRow());
            Long useorgId = (Long) this.getModel().getValue("createorg_id");
            long accountTableId = Objects.isNull(accounttable) ? 0L : (Long) accounttable.getPkValue();
            // Base account filter from the helper for the creating organization and the row's
            // table.
            QFBuilder accountFilter = AccountServiceHelper.getInterAccountFilter(useorgId, accountTableId, false);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filter = showParameter.getListFilterParameter().getQFilters();
            filter.addAll(accountFilter.toList());
            /*
             * 共享设置
             */
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
            // Adds the sharing filter for the using organization; useorg must be filled, since
            // getLong is called on it directly.
            filter.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                    useOrg.getLong("id")));

            // Resolves all the filters collected so far into concrete account ids, so the list
            // receives only an id set.
            DynamicObjectCollection idColl = QueryServiceHelper.query("bd_accountview", "id",
                    filter.toArray(new QFilter[0]));
            Set<Long> idlst = new HashSet<>(idColl.size());
            idColl.forEach(v -> idlst.add(v.getLong("id")));

            // The list's filters are replaced, not extended, so the filters added earlier act only
            // through idlst.
            List<QFilter> newFilter = new ArrayList<>(2);

            newFilter.add(new QFilter("id", "in", idlst));
            newFilter.add(new QFilter("accounttable", "=", accountTableId));

            // In personalized mode the saved scheme is loaded by masterid, and the choice is
            // limited to child accounts of the account stored in that scheme's row with the same
            // index. The saved scheme needs at least that many rows.
            if (getIsPersonalizeData()) {
                Long masterid = (Long) getModel().getValue("masterid");
                DynamicObject dynParent = BusinessDataServiceHelper.loadSingle(masterid, "ict_verifyscheme");
                DynamicObjectCollection dynamicObjectCollection = dynParent.getDynamicObjectCollection("entryentity");
                DynamicObject dyn = dynamicObjectCollection.get(evt.getRow());
                newFilter.add(new QFilter("id", "in", AccountServiceHelper.getChildrenIdsByAcctId(useorgId,
                        dyn.getLong(VerifySchemeField.id("account")), true, false)));
            }

            // The action id "account" routes the multi-selection result to closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "account"));
            showParameter.getListFilterParameter().setQFilters(newFilter);
        });
    }

    /**
     * Rows that arrive already holding an account table, such as copied rows, keep an editable
     * account cell; other new rows get it disabled.
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 设置新行科目是否能够编辑
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();
            this.getView().setEnable(
                Objects.nonNull(rowDataEntity.getDataEntity().getDynamicObject("e_accounttable")),
                rowIndex, "account");
        }
    }

    /**
     * 现金流量项目过滤
     */
    private void cashitemListener() {
        // Limits cash flow items to the helper's filter for the creating organization, plus an end
        // date equal to a fixed date literal.
        BasedataEdit cashitem = this.getView().getControl("cashflowitem");
        cashitem.addBeforeF7SelectListener(evt -> {
            Long useorgId = (Long) this.getModel().getValue("createorg_id");
            QFBuilder cfFilter = AccountServiceHelper.getInterCashItemFilter(useorgId, false);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filter = showParameter.getListFilterParameter().getQFilters();
            filter.addAll(cfFilter.toList());
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse("2999-12-31");
                QFilter enddateF = new QFilter("enddate", "=", date);
                filter.add(enddateF);
            } catch (ParseException e) {
                // A parse failure of the literal becomes a business exception, which stops the
                // lookup from opening.
                throw new KDBizException(e.getMessage());
            }
            // The same list is set back, so the added filters stay in place.
            showParameter.getListFilterParameter().setQFilters(filter);
        });
    }

    /**
     * After the field-specific handling, the personalization locks are applied again on every
     * change, because clearing values does not lock the cells again.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "transactiontype":
                // 交易类型
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                setTransactionItem(newValue);
                List<String> transItem = TransactionType.TransactionTypeByAccount();
                // Rows are kept only when both the old and the new type are account-based. For
                // example, moving between two types in that list keeps all rows, while moving to
                // or from a type outside it clears every row.
                if (!(transItem.contains(oldValue) && transItem.contains(newValue))) {
                    clearAccountOrCFItem(-1);
                }
                break;
            case "e_accounttable":
                // 科目表
                clearAccountOrCFItem(e.getChangeSet()[0].getRowIndex());
                break;
            case "account":
                // 科目
                clearAssgrp(e);
                break;
            default:
                break;
        }
        personalizeEnable();
    }

    /**
     * Clears the account, cash flow item and both assist groups of one row, or of all rows when
     * rowIndex is -1. Clearing all rows also clears each row's account table.
     */
    private void clearAccountOrCFItem(int rowIndex) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // 定义清除函数
        Consumer<Integer> consumer = index -> {
            this.getModel().setValue("account", null, index);
            this.getModel().setValue("account", null, index);
            this.getModel().setValue("cashflowitem", null, index);
            this.getModel().setValue("interiorassgrp", null, index);
            this.getModel().setValue("commonassgrp", null, index);
        };
        // 清除行信息 -1表示全部行
        if (rowIndex == -1) {
            // After the table is cleared, setAcctEnable disables every account cell until a table
            // is chosen again.
            for (int i = 0; i < entryentity.size(); i++) {
                this.getModel().setValue("e_accounttable", null, i);
                consumer.accept(i);
            }
            // 设置控件可见性
            setAcctEnable();
        } else {
            // 清除该行信息
            consumer.accept(rowIndex);
            // 设置控件可见性
            setAcctEnable(rowIndex);
        }
    }

    /**
     * Enables each row's account cell only when that row has an account table, so accounts are
     * picked within a table.
     */
    private void setAcctEnable() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            this.getView().setEnable(Objects.nonNull(dynamicObject.getDynamicObject("e_accounttable")), i, "account");
        }
    }

    private void setAcctEnable(int rowIndex) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Indexes at or beyond the row count are ignored.
        if (rowIndex < entryentity.size()) {
            this.getView().setEnable(Objects.nonNull(entryentity.get(rowIndex).getDynamicObject("e_accounttable")), rowIndex, "entryentity", "account");
        }
    }

    /**
     * 支持多个科目
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (Objects.nonNull(event.getReturnData()) && "account".equals(event.getActionId())) {
            boolean current = true;
            // 获取当前行信息
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
            // 获取选择行信息
            ListSelectedRowCollection selAcct = (ListSelectedRowCollection) event.getReturnData();
            Object[] acctIds = selAcct.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toList()).toArray();
            // 加载数据
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("bd_accountview");
            // Loads all picked accounts from the cache in one call, keyed by primary key, so each
            // inserted row gets a full account object.
            Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(acctIds, dataEntityType);
            for (ListSelectedRow listSelectedRow : selAcct) {
                // The first pick goes through setValue on the current row, so propertyChanged
                // fires for it and clears that row's assist groups.
                if (current) {
                    this.getModel().setValue("account", listSelectedRow.getPrimaryKeyValue(), index);
                    current = false;
                    continue;
                }
                // 添加到其他行
                DynamicObject dynamicObject = dynMap.get(listSelectedRow.getPrimaryKeyValue());
                // Inserted rows copy the current row so its other values carry over; ++index
                // places each copy right after the one before.
                DynamicObject insertRow = (DynamicObject) (new CloneUtils(false, false)).clone(entryRowEntity);
                insertRow.set("account", dynamicObject);
                insertRow.set("e_accounttable", dynamicObject.getDynamicObject("accounttable"));
                this.getModel().createNewEntryRow("entryentity", ++index, insertRow);
            }
            // 设置科目是否能够编辑
            setAcctEnable();
        }
    }

    /**
     * Uses the row of the first change, the account cell that was just edited.
     */
    private void clearAssgrp(final PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getModel().setValue("interiorassgrp", null, rowIndex);
        this.getModel().setValue("commonassgrp", null, rowIndex);
    }

    /**
     * In cash-flow mode, hides the table and account columns and makes the cash flow item
     * required; any other type does the reverse. Each branch clears the value not used by the
     * chosen mode.
     */
    private void setTransactionItem(String type) {
        IFormView view = this.getView();
        BasedataEdit acct = this.getControl("account");
        BasedataEdit acctTable = this.getControl("e_accounttable");
        BasedataEdit cashflow = this.getControl("cashflowitem");
        if (TransactionType.CASH_FLOW.getTransactionType().equals(type)) {
            view.setVisible(false, "e_accounttable", "account", "accountnumber");
            view.setVisible(true, "cashflowitem", "cfnumber");
            acctTable.setMustInput(false);
            acct.setMustInput(false);
            cashflow.setMustInput(true);
            this.getModel().setValue("accounttable", null);
        } else {
            view.setVisible(true, "e_accounttable", "account", "accountnumber");
            view.setVisible(false, "cashflowitem", "cfnumber");
            acctTable.setMustInput(true);
            acct.setMustInput(true);
            cashflow.setMustInput(false);
            this.getModel().setValue("cashflowitem", null);
        }
    }

    /**
     * Checks and fills the raw import map before the row is built, so a thrown business exception
     * rejects the imported record.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceDataMap = e.getSourceData();
        sourceDataHandle(sourceDataMap);
    }

    /**
     * Requires a createorg map with a non-blank number that resolves to a bos_org record.
     * Cash-flow records then need a cashflowitem map on every entry, and other types have their
     * accounts resolved by checkAccount with that organization.
     */
    public void sourceDataHandle(Map<String, Object> sourceDataMap) {
        Map<String, Object> orgInfoMap = (Map<String, Object>) sourceDataMap.get("createorg");
        if (orgInfoMap == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织不能为空。", "IctReconSchemaEditPlugin_0", "fi-ict-formplugin", new Object[0]));
        }
        String orgNumber = (String) orgInfoMap.get("number");
        if (StringUtils.isBlank(orgNumber)) {
            throw new KDBizException(ResManager.loadKDString("创建组织编码不能为空。", "IctReconSchemaEditPlugin_1", "fi-ict-formplugin", new Object[0]));
        }
        QFBuilder orgNumberFilter = new QFBuilder("number", "=", orgNumber);
        DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                orgNumberFilter.toArray());
        if (orgDynObj == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织编码对应组织不存在。", "IctReconSchemaEditPlugin_2", "fi-ict-formplugin", new Object[0]));
        }
        long orgId = orgDynObj.getLong("id");
        if (Objects.equals(sourceDataMap.get("transactiontype"), TransactionType.CASH_FLOW.getTransactionType())) {
            List<Map<String, Object>> entryentity = (List<Map<String, Object>>)sourceDataMap.get("entryentity");
            for (Object entry : entryentity) {
                Map<String, Object> entryMap = (Map<String, Object>) entry;
                Map<String, Object> cashflowitemMap = (Map<String, Object>) entryMap.get("cashflowitem");
                if (Objects.isNull(cashflowitemMap)) {
                    throw new KDBizException(ResManager.loadKDString("现金流量编码不能为空。", "IctReconSchemaEditPlugin_5", "fi-ict-formplugin", new Object[0]));
                }
            }
        } else {
            checkAccount(orgId, sourceDataMap);
        }
    }

    /**
     * Makes three passes. The first checks that each entry has table and account numbers and
     * groups them, for example {T1: {1001: 0, 1002: 0}, T2: {2001: 0}}. The second queries the
     * tables and the accounts visible to the organization to replace each 0 with the real id. The
     * third writes the ids back into the entries.
     */
    private void checkAccount(Long orgId, Map<String, Object> sourceData) {
        List<Map<String, Object>> entryentity = (List<Map<String, Object>>)sourceData.get("entryentity");
        Map<String, Map<String, Long>> acctTableMap = new HashMap<>(entryentity.size());
        for (Object entry : entryentity) {
            Map<String, Object> entryMap = (Map<String, Object>) entry;
            Map<String, Object> accounttableMap = (Map<String, Object>) entryMap.get("e_accounttable");
            if (Objects.isNull(accounttableMap) || Objects.isNull(accounttableMap.get("number"))) {
                throw new KDBizException(ResManager.loadKDString("科目表编码不能为空。", "IctReconSchemaEditPlugin_4", "fi-ict-formplugin", new Object[0]));
            }
            Object acctTablenumber = accounttableMap.get("number");
            Map<String, Object> accountMap = (Map<String, Object>) entryMap.get("account");
            if (Objects.isNull(accountMap) || Objects.isNull(accountMap.get("number"))) {
                throw new KDBizException(ResManager.loadKDString("科目编码不能为空。", "IctReconSchemaEditPlugin_3", "fi-ict-formplugin", new Object[0]));
            }
            Object acctNumber = accountMap.get("number");
            if (Objects.nonNull(acctTablenumber) && Objects.nonNull(acctNumber)) {
                // The 0 placeholder stays in place for any account the queries below do not find.
                acctTableMap.computeIfAbsent(String.valueOf(acctTablenumber), x -> new HashMap<>(10)).put(String.valueOf(acctNumber), 0L);
            }
        }
        Set<String> acctTableNumbers = acctTableMap.entrySet().stream().map(x -> x.getKey()).collect(Collectors.toSet());
        QFilter filter = new QFilter("number", "in", acctTableNumbers);
        // Only tables whose number exists are queried; accounts under a missing table keep the
        // placeholder 0.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable",
                "id, number", filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row acctTableRow = dataSet.next();
                Map<String, Long> acctNumberMap = acctTableMap.get(acctTableRow.getString("number"));
                QFilter acctFilter = new QFilter("number", "in", acctNumberMap.keySet());
                // Accounts are read through the helper with the organization, table id and
                // account-number filter, and try-with-resources closes each data set.
                try (DataSet accountSet = AccountServiceHelper.getAccountDataSet(orgId, acctTableRow.getLong("id"),
                        null, false, acctFilter, new String[]{"id", "number", "accounttable.number", "masterid"})) {
                    while (accountSet.hasNext()) {
                        Row next = accountSet.next();
                        // The result row is matched by its own account table number, and rows
                        // whose table was not collected are skipped.
                        Map<String, Long> acctMap = acctTableMap.get(next.getString("accounttable.number"));
                        if (Objects.nonNull(acctMap)) {
                            acctMap.put(next.getString("number"), next.getLong("id"));
                        }
                    }
                }
            }
        }

        // Sets each entry's account id from the map, so an account not found in its table gets id
        // 0.
        for (Object entry : entryentity) {
            Map<String, Object> entryMap = (Map<String, Object>) entry;
            if (Objects.nonNull(entryMap)) {
                Map<String, Object> accounttableMap = (Map<String, Object>) entryMap.get("e_accounttable");
                Map<String, Object> accountMap = (Map<String, Object>) entryMap.get("account");
                if (Objects.nonNull(accounttableMap) && Objects.nonNull(accountMap)) {
                    // Every line's table and account number was checked and collected above.
                    accountMap.put("id", acctTableMap.get(accounttableMap.get("number")).get(accountMap.get("number")));
                }
            }
        }

    }


    /**
     * A missing parameter counts as false.
     */
    private Boolean getIsPersonalizeData() {
        Boolean isPersonalizeData = (Boolean)this.getView().getFormShowParameter().getCustomParam("isPersonalizeData");
        return Objects.nonNull(isPersonalizeData) && isPersonalizeData;
    }

    /**
     * In personalized mode, locks each row's common assist group, the header identity, date, days,
     * type and table fields, and the add and delete buttons for dimension lines; otherwise it
     * changes nothing.
     */
    private void personalizeEnable() {
        if (getIsPersonalizeData()) {
            DynamicObjectCollection dynColl = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            for (int i = 0; i < dynColl.size(); i++) {
                this.getView().setEnable(false, i, new String[]{"commonassgrp"});
            }
            this.getView().setEnable(false, new String[]{"name", "number", "bizdateceron", "days",
                    "transactiontype", "accounttable"});
            this.getView().setEnable(false, new String[]{"adddimline", "deldimline"});
        }
    }
}
