/*
 * Edits a cash flow item plus an accounting-dimension filter, stored as the string
 * "itemNumber|dimNumber|value|dimNumber|value...". On open it parses the incoming "cashflow"
 * parameter, selects the item for the org and builds one entry row per dimension of that item.
 * Dimensions named in the string are flagged and preset with their values. The user picks values
 * through list forms whose callback writes comma-joined numbers into the selected row. Confirm
 * rebuilds the string in the same format, checks its length and returns it to the parent. The org
 * restricts the item picker, and changing the org or the item resets the entry.
 */
package kd.fi.ict.formplugin.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 现金流量与核算维度设置插件
 * 解析与生成:现金流量项目编码|核算维度编码|核算维度值|核算维度编码|核算维度值...
 */
public class ForumulaCfAndAssgrpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key of the dimension entry grid that every method here fills, reads or clears.
     */
    protected static String ENTRY = "assgrpentity";
    public final static String CASHFLOWITEM = "cashflowitem";
    private final static String ASSTACT_TYPE = "asstacttype";
    private final static String ASSTMEMBER = "asstmember";
    /**
     * 核算维度分录查询字段
     */
    private final static String SELECTORS = genUniqueKey("id",
            "assistentry",
            "assistentry.asstypeid",
            "assistentry.asstypeid.number",
            "assistentry.asstypeid.name",
            "assistentry.asstypeid.flexfield",
            "assistentry.asstypeid.valuesource",
            "assistentry.asstypeid.valuetype");

    /**
     * Base data entity of cash flow items, used for number lookups, org filters and loading an
     * item's dimensions.
     */
    private final static String ENTITY = "gl_cashflowitem";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap", "account");
        this.addClickListeners("cancel", "confirm", ASSTMEMBER);
        BasedataEdit cashflowitem = (BasedataEdit) this.getControl(CASHFLOWITEM);
        // This listener is the plugin's own beforeF7Select, which refuses to open the item picker
        // when no org is set.
        cashflowitem.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit base = (BasedataEdit) this.getView().getControl(CASHFLOWITEM);
        // A second listener on the same control narrows the picker list to items visible to the
        // current org. Without an org it adds no filter; beforeF7Select blocks that case anyway.
        base.addBeforeF7SelectListener(select -> {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
                List<QFilter> list = new ArrayList<>();
                QFilter qbase = BaseDataServiceHelper.getBaseDataFilter(ENTITY, org.getLong("id"));
                list.add(qbase);
                showParam.getListFilterParameter().getQFilters().addAll(list);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        String accountStr = (String) param.getCustomParam("cashflow");
        String orgid = (String) param.getCustomParam("org");
        // An org passed in by the caller wins. Otherwise the org of the current request context is
        // used.
        if (!StringUtils.isEmpty(orgid)) {
            getModel().setValue("org", Long.parseLong(orgid));
        } else {
            long oid = RequestContext.get().getOrgId();
            this.getPageCache().put("orgid", orgid);
            getModel().setValue("org", oid);
        }
        // Parsing happens only when a string was passed. A null org passes 0, which
        // resetEntityAndAssgrp treats as nothing to do.
        if (!StringUtils.isEmpty(accountStr)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            resetEntityAndAssgrp(org == null ? 0L : org.getLong("id"), 0L, accountStr, ENTITY);
        }
    }


    /**
     * 根据核算项目字符串设置界面的核算项目分录
     */
    protected void resetEntityAndAssgrp(long orgId, long accounttableId, String accountStr, String entityKey) {
        IDataModel model = this.getModel();
        // Returns without changes when there is no org, when an account entity is asked for
        // without an account table, or when the string is empty.
        if (orgId == 0
                || (accounttableId == 0 && "bd_accountview".equals(entityKey))
                || StringUtils.isEmpty(accountStr)) {
            return;
        }

        // The pipe is escaped because split takes a regex. For example, "CF01|D1|V1|D2|[x]" yields
        // ["CF01","D1","V1","D2","[x]"].
        String[] memberStrs = accountStr.split("\\|");
        if (memberStrs.length > 0) {
            QFilter qbase = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
            // The first element is the item number. It is looked up within the org's base data
            // filter, and only the first matching id is taken.
            QFilter qnum = new QFilter("number", "=", memberStrs[0]);
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityKey, new QFilter[]{qbase, qnum}, null, -1);
            if (!ids.isEmpty()) {
                model.setValue(CASHFLOWITEM, ids.get(0));
            }
        }

        // 核算维度分录
        List<String> asstNums = new ArrayList<>(memberStrs.length - 1);
        Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap = new HashMap<>(memberStrs.length - 1);
        // Odd positions hold dimension numbers and the following even position their value.
        // Tracing the example: i=1 gives D1 with value "V1". i=3 gives D2, but "[x]" changes
        // length when brackets are stripped, so its member stays null. A value containing '#', or
        // a dimension with no following value, also gets null. A repeated dimension number
        // overwrites the earlier map entry.
        for (int i = 1; i < memberStrs.length; i += 2) {
            String member = memberStrs[i];
            asstNums.add(member);
            String asstmember = null;
            if (i + 1 < memberStrs.length) {
                String[] values = memberStrs[i + 1].split("#");
                if (values.length == 1) {
                    String assgrpValueStr = memberStrs[i + 1];
                    int oldAssgrpValueLen = assgrpValueStr.length();
                    assgrpValueStr = assgrpValueStr.replace("[", "").replace("]", "");
                    int newAssgrpValueLen = assgrpValueStr.length();
                    if (oldAssgrpValueLen == newAssgrpValueLen) {
                        asstmember = assgrpValueStr;
                    }
                }
            }
            AssgrpEntryRowInfo info = new AssgrpEntryRowInfo(asstmember);
            asstNumAndInfoMap.put(member, info);
        }
        // The item is read back from the model, so the entry is built only when the lookup set an
        // item or one was already present.
        DynamicObject dyo = (DynamicObject) model.getValue(CASHFLOWITEM);
        if (dyo != null) {
            // 现金流量项目或会计科目
            initAsstEntry(dyo.getLong("id"), entityKey, SELECTORS, "assistentry", "asstypeid", asstNums,
                    asstNumAndInfoMap);
        }
    }

    /**
     * Rebuilds the dimension entry from the dimensions of record newOneId in the given entity. It
     * loads just the fields in selector and reads each dimension from entry field asstacttype.
     * Rows whose dimension number appears in asstNums are flagged as filters and get the preset
     * member from asstNumAndInfoMap.
     */
    public void initAsstEntry(Long newOneId,
                              String entity,
                              String selector,
                              String entryid,
                              String asstacttype,
                              List<String> asstNums,
                              Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
        // Existing rows are cleared first so switching items never leaves rows of the previous
        // item.
        getModel().deleteEntryData(ENTRY);
        //需要查询的Entity
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(newOneId, entity, selector);
        DynamicObjectCollection entry = dy.getDynamicObjectCollection(entryid);
        if (null != entry && entry.size() > 0) {
            // Rows are created for every dimension; the loop skips those without a value source,
            // and the rows left over at the end are deleted.
            getModel().batchCreateNewEntryRow(ENTRY, entry.size());
            // i counts filled rows apart from the loop position, so skipped dimensions leave no
            // gaps. With 3 dimensions where the second lacks a value source: 3 rows are created,
            // rows 0 and 1 are filled, i ends at 2, and row 2 is deleted below.
            int i = 0;
            for (DynamicObject item : entry) {
                DynamicObject asst = item.getDynamicObject(asstacttype);
                // 跳过没有取值方案的核算维度
                DynamicObject valueSource = asst.getDynamicObject("valuesource");
                if (null == valueSource) {
                    continue;
                }
                String asstNumber = asst.getString("number");
                DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY, i);
                // Matching is by dimension number. A number in the string that the item does not
                // have is simply ignored.
                int index = asstNums.indexOf(asstNumber);
                if (index >= 0) {
                    rowObj.set("isfilter", Boolean.TRUE);
                    AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
                    if (info != null) {
                        rowObj.set("asstmember", info.asstmember);
                    }
                }
                rowObj.set("asstacttype", asst);
                i++;
            }
            // Deleting from the highest index down keeps the indices of the rows still to be
            // deleted unchanged.
            for (int j = entry.size() - 1; j >= i; j--) {
                getModel().deleteEntryRow(ENTRY, j);
            }
        }
        // Pushes the rebuilt entry to the client.
        this.getView().updateView();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the cash flow item field is checked. Opening its picker without an org stops with a
        // message.
        if (event.getSource() instanceof BasedataEdit) {
            BasedataEdit t = (BasedataEdit) event.getSource();
            if (CASHFLOWITEM.equals(t.getKey())) {
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (Objects.isNull(org)) {
                    throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "", ""));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (propName) {
            // A new org invalidates the chosen item and its dimensions, so both are cleared. The
            // new org id, or null, is kept in the page cache.
            case "org":
                getModel().setValue("cashflowitem", null);
                getModel().deleteEntryData("assgrpentity");
                DynamicObject neworg = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.getPageCache().put("orgid", neworg == null ? null : neworg.getString("id"));
                break;
            case CASHFLOWITEM:
                DynamicObject newOne = (DynamicObject) changeSet[0].getNewValue();
                DynamicObject oldOne = (DynamicObject) changeSet[0].getOldValue();
                // Clearing the item also clears its dimension rows.
                if (newOne == null) {
                    getModel().deleteEntryData("assgrpentity");
                    break;
                }
                // Reselecting the same item keeps the rows, so values already entered are not
                // lost.
                if (oldOne != null && newOne.getLong("id") == oldOne.getLong("id")) {
                    //NOTE 点F7未改变
                    break;
                }
                // The same field list as SELECTORS, built again here.
                String selector = genUniqueKey("id",
                        "assistentry",
                        "assistentry.asstypeid",
                        "assistentry.asstypeid.number",
                        "assistentry.asstypeid.name",
                        "assistentry.asstypeid.flexfield",
                        "assistentry.asstypeid.valuesource",
                        "assistentry.asstypeid.valuetype");
                // Empty lists mean no row is preset: every dimension starts unflagged and without
                // a value.
                initAsstEntry(
                        newOne.getLong("id"),
                        ENTITY,
                        selector,
                        "assistentry",
                        "asstypeid",
                        new ArrayList<>(5),
                        new HashMap<>());
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        // Keys not in this map are ignored here, including "cancel", which itemClick handles as a
        // toolbar item.
        Map<String, Consumer<IFormView>> clickMap = new HashMap<>(3);
        clickMap.put("confirm", this::confirmClick);
        clickMap.put(ASSTMEMBER, this::asstMemeber);

        Optional.ofNullable(clickMap.get(key)).ifPresent(v -> v.accept(getView()));
    }

    /**
     * Opens a picker for the dimension of the first selected row, chosen by its valuetype. Type
     * "3" opens nothing. Type "2" lists assistant data details of the dimension's assistant type.
     * Any other type lists the entity whose id is the value source. Both pickers report back
     * through the ASSTMEMBER callback handled in closedCallBack.
     */
    private void asstMemeber(IFormView formView) {
        Tuple<String, DynamicObject> typeMapSource = getValueTypeAndSource();
        String entityName = typeMapSource.item2.getString("id");
        if ("3".equals(typeMapSource.item1)) {
            return;
        } else if ("2".equals(typeMapSource.item1)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("assgrpentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject asstacttype = this.getModel().getEntryEntity("assgrpentity").get(selectRows[0]);
            asstacttype = asstacttype.getDynamicObject(ASSTACT_TYPE);
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
            // 辅助资料类型ID
            long groupId = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype")
                    .getDynamicObject("assistanttype").getLong("id");
            // Limits the details to the group of the dimension's assistant data type.
            lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
            CloseCallBack closeCallBack = new CloseCallBack(this, ASSTMEMBER);
            lsp.setCloseCallBack(closeCallBack);
            // Several values may be picked; closedCallBack joins their numbers with commas.
            lsp.setMultiSelect(true);
            Object orgId = getModel().getValue("org_id");
            // 支持按组织来进行过滤
            if (Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0) {
                getView().getFormShowParameter().setCustomParam("orgId", orgId);
            } else {
                getView().getFormShowParameter().getCustomParams().remove("orgId");
            }
            this.getView().cacheFormShowParameter();
            getView().showForm(lsp);
            return;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, true);
        ListFilterParameter filterParam = lsp.getListFilterParameter();
        List<QFilter> qFilters = filterParam.getQFilters();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty statusProp = entityType.getProperty("status");
        // The status filter is added only when the entity has a status field, since filtering on a
        // missing field would not apply.
        if (statusProp != null) {
            qFilters.add(new QFilter("status", "=", "C"));
        }
        // Restricts the list to data the org may use. The filter can be null, in which case none
        // is added.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName,
                Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
        if (orgFilter != null) {
            qFilters.add(orgFilter);
        }
        lsp.setUseOrgId((Long) this.getModel().getValue("org_id"));
        CloseCallBack closeCallBack = new CloseCallBack(this, ASSTMEMBER);
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    private void confirmClick(IFormView formView) {
        DynamicObject cashflowitem = (DynamicObject) formView.getModel().getValue(CASHFLOWITEM);
        // An item is required before anything is returned; the dialog stays open with a tip.
        if (cashflowitem == null) {
            formView.showTipNotification(ResManager.loadKDString("现金流量项目不能为空。",
                    "CashFlowItemAndAssgrpPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        StringBuilder returnData = new StringBuilder();
        returnData.append(cashflowitem.getString("number"));
        // Appends only flagged rows, in entry order, after the item number.
        appendAssgrps(getModel().getEntryEntity(ENTRY), returnData);
        Map<String, String> map = new HashMap<>(1);

        // The limit applies to the whole expression, item number included. Over 2000 characters
        // the dialog stays open and nothing is returned.
        if (returnData.length() > 2000) {
            formView.showTipNotification(
                    ResManager.loadKDString("表达式长度超过2000,请选择适量的核算维度值",
                            "CashFlowItemAndAssgrpPlugin_2", "fi-gl-formplugin"));
            return;

        } else {
            // The parent receives the expression under the single key "returnData".
            map.put("returnData", returnData.toString());
            formView.returnDataToParent(map);
            formView.close();
        }
    }

    /**
     * Reads the dimension of the first selected entry row and returns its valuetype as item1 and
     * its value source record as item2.
     */
    private Tuple<String, DynamicObject> getValueTypeAndSource() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("assgrpentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject asstacttype = this.getModel().getEntryEntity("assgrpentity")
                .get(selectRows[0]);
        asstacttype = asstacttype.getDynamicObject(ASSTACT_TYPE);
        String valuetype = asstacttype.getString("valuetype");
        DynamicObject valuesource = asstacttype.getDynamicObject("valuesource");
        return Tuple.create(valuetype, valuesource);
    }

    /**
     * 现金流量项目+核算维度
     */
    protected void appendAssgrps(DynamicObjectCollection assgrpentity, StringBuilder returnData) {
        boolean isfilter;
        // Each flagged row contributes "|dimNumber|" plus its member when one is set. Item "CF01"
        // with flagged rows D1="V1" and D2 empty gives "CF01|D1|V1|D2|". Unflagged rows are left
        // out.
        for (DynamicObject row : assgrpentity) {
            isfilter = row.getBoolean("isfilter");
            if (isfilter) {
                DynamicObject asstacttype = row.getDynamicObject(ASSTACT_TYPE);
                String asstmember = row.getString("asstmember");
                returnData.append('|');
                String asstacttypeNum = asstacttype.getString("number");
                returnData.append(asstacttypeNum).append('|');
                if (StringUtils.isNotEmpty(asstmember)) {
                    returnData.append(asstmember);
                }

            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Cancel closes without returning data, so the parent receives nothing.
        if ("cancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * 核算维度值选取回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles picker results. A null result means the picker was closed without a choice, so
        // the row is left unchanged.
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if (returnData == null) {
            return;
        }
        // The action id is the field key, so the joined numbers are written to "asstmember" on the
        // first selected row. Picking A01 and A02 stores "A01,A02".
        if (actionId.endsWith(ASSTMEMBER)) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
            if (coll.size() > 0) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("assgrpentity");
                int[] selectRows = entryGrid.getSelectRows();
                StringBuilder sb = new StringBuilder();
                for (ListSelectedRow row : coll) {
                    if (sb.length() != 0)
                        sb.append(',');
                    sb.append(row.getNumber());
                }
                this.getModel().setValue(actionId, sb.toString(), selectRows[0]);
            }
        }
    }

    /**
     * Holds the preset member parsed for one dimension. It is null when the string gave no plain
     * value.
     */
    static class AssgrpEntryRowInfo {
        private String asstmember;

        AssgrpEntryRowInfo(String asstmember) {
            this.asstmember = asstmember;
        }
    }

    /**
     * Joins the arguments with commas. For example, ("id","assistentry") gives "id,assistentry".
     * At least one argument is required because the first is read unconditionally.
     */
    public static String genUniqueKey(String... strings) {
        StringBuilder key = new StringBuilder();
        key.append(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            key.append(',');
            key.append(strings[i]);
        }
        return key.toString();
    }
}
