/*
 * Drives a dialog that builds an account-and-assist formula string and hands it back to the page
 * that opened it. On creation it takes the org, account book type and a previous formula from the
 * show parameters, picks an account table, and parses the formula back into the fields and the
 * assist entry. The user picks either a start and end account or several accounts. Each change
 * rebuilds the assist entry from the assist items that every chosen account shares, and member
 * pickers fill the member text fields through close callbacks. On confirm the selections are
 * written as an account part followed by |type|members pieces, checked, and returned with the end
 * account, its level and the table id.
 */
package kd.fi.ict.formplugin.formula;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.util.DateUtils;
import kd.fi.ict.util.DynamicObjectCollectionUtil;
import kd.fi.ict.util.QFBuilder;

/**
 * Form plugin for the dialog; it registers itself as the F7 listener of the account fields and as
 * the row click listener of the assist entry.
 */
public class FoumulaAcctAndAssgrpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    private static final String ACCOUNT = "account";
    private static final String ENDACCOUNT = "endaccount";
    private static final String ISMULTIACCOUNT = "ismultiaccount";
    private static final String ASSTMEMBER = "asstmember";
    private static final String SASSTMEMBER = "sasstmember";
    private static final String EASSTMEMBER = "easstmember";
    private static String ENTRY = "assgrpentity";
    private static String MULTIACCOUNT = "multiaccount";

    /**
     * Value "1" marks a continuous range and "2" a list; both the account mode field and each
     * assist row's type field use these two codes.
     */
    private static final String TYPE_CONSIST = "1";
    private static final String TYPE_MULT = "2";
    private static final String IS_FILTER = "isfilter";
    private static final String TYPE = "type";


    @Override
    public void initialize() {
        super.initialize();
        // Toolbar items and the org, account and account table fields report item clicks to this
        // plugin, and the cancel and confirm buttons reach click.
        this.addItemClickListeners("toolbarap", ACCOUNT, "org", "accounttable");
        this.addClickListeners("cancel", "confirm");
        //给科目填开F7加过滤条件
        BasedataEdit account = this.getControl("account");
        BasedataEdit endaccount = this.getControl("endaccount");
        BasedataEdit multiaccountEdit = this.getControl(MULTIACCOUNT);

        // All three account fields route their F7 openings through beforeF7Select, which narrows
        // the lists by org and account table.
        account.addBeforeF7SelectListener(this);
        endaccount.addBeforeF7SelectListener(this);
        multiaccountEdit.addBeforeF7SelectListener(this);
        IFormView view = getView();
        view.setVisible(false, "dispropertynumber");
    }

    /**
     * Rebuilds the account list filter from scratch. Clearing first drops any conditions a
     * previous opening left. It then passes the org's base data filter (only when an org is set),
     * the current account table and the end date from DateUtils to the list filter parameter.
     * Callers check that the account table is set, because its id is read without a null check.
     */
    private void setAccountF7Filter(BeforeF7SelectEvent e) {
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        param.getListFilterParameter().getQFilters().clear();
        if (this.getModel().getValue("org") != null) {
            //加核算主体参数过滤
            QFilter qc = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            param.getListFilterParameter().setFilter(qc);
        }
        param.getListFilterParameter().setFilter(new QFilter("accounttable.id", QCP.equals, ((DynamicObject) this.getModel().getValue("accounttable")).getLong("id")));
        param.getListFilterParameter().setFilter(new QFilter("enddate", QCP.equals, DateUtils.getEndDate()));
    }

    /**
     * Limits the account table list to tables used by the org's account books. The org must be
     * set; beforeF7Select cancels the opening when it is not.
     */
    private void setAccountTableF7Filter(BeforeF7SelectEvent e) {
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> list;
        QFBuilder bookBuilder = new QFBuilder();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        bookBuilder.add("org.id", QCP.equals, org.getLong("id"));
        // Only the accounttable field of each book is loaded, and the book entity number comes
        // from getAccountBookMetadataNumber.
        DynamicObject[] dcs = BusinessDataServiceHelper.load(getAccountBookMetadataNumber(), "accounttable", bookBuilder.toArray());

        // A set keeps each table id once, even when several books share a table.
        Set<Long> bookids = new HashSet();
        if(dcs!= null) {
            for (DynamicObject dy : dcs) {
                bookids.add(dy.getDynamicObject("accounttable").getLong("id"));
            }
            list = new ArrayList<>();
            list.add(new QFilter("id", "in", bookids));
            param.getListFilterParameter().getQFilters().clear();
            param.getListFilterParameter().setFilter(list.get(0));
        }else{
            list = new ArrayList<>();
            list.add(new QFilter("1", "=", "0"));
            param.getListFilterParameter().getQFilters().clear();
            param.getListFilterParameter().setFilter(list.get(0));
        }
    }
    /**
     * Chooses the account book entity by looking for a form design numbered bd_accountbooks in the
     * metadata table. If a row exists, that number is used; otherwise gl_accountbook is used. The
     * query runs on every call, and the try block closes the DataSet.
     */
    private String getAccountBookMetadataNumber(){
        try (DataSet result = DB.queryDataSet("IntergrationUtil", DBRoute.meta, "select fid from t_meta_formdesign where fnumber = ? ", new Object[]{"bd_accountbooks"})) {
            if (result.hasNext()) {
                return "bd_accountbooks";
            }
        }
        return "gl_accountbook";
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three member text fields report clicks here so that click can open a member picker;
        // the filter check box is registered as well.
        this.addClickListeners(ASSTMEMBER, SASSTMEMBER, EASSTMEMBER,"isfilter");
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
        entryGrid.addRowClickListener(this);

    }

    /**
     * Handles two kinds of clicks. Member text fields open a picker for the assist type of the
     * first selected entry row. The cancel and confirm buttons close the dialog, or build the
     * formula and return it.
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Text edits here are the member fields of the assist entry; of the other click sources
        // only the cancel and confirm buttons act, not the entry's filter check box.
        if (evt.getSource() instanceof TextEdit) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            // There is nothing to pick for when no entry row is selected or the entry is empty;
            // the picker always works on the first selected row.
            if (selectRows.length == 0) {
                return;
            }
            if (getModel().getEntryEntity(ENTRY).isEmpty()) {
                return;
            }
            DynamicObject asstacttype = getModel().getEntryEntity(ENTRY).get(selectRows[0]).getDynamicObject("asstacttype");
            if (asstacttype == null) {
                return;
            }

            String valuetype = asstacttype.getString("valuetype");

            // Value type "3" gets no picker, so the click does nothing.
            if ("3".equals(valuetype)) {
                return;
            }
            // Value type "2" lists assistant data detail rows, filtered to the group that the
            // assist type's assistanttype reference points to.
            if ("2".equals(valuetype)) {
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
                long groupId = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype").getDynamicObject("assistanttype").getLong("id");
                lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
                // The action id is the clicked field's key; closedCallBack writes the returned
                // numbers into the field with that key.
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                lsp.setCloseCallBack(closeCallBack);
                // Only the list member field allows several rows; the start and end fields take
                // one member each.
                if (ASSTMEMBER.equals(key)) {
                    lsp.setMultiSelect(true);
                }

                // A non-zero org id is kept on this form's own show parameter as orgId and is
                // removed otherwise. cacheFormShowParameter stores that change before the picker
                // opens.
                Object orgId = getModel().getValue("org_id");
                if (Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0) {
                    getView().getFormShowParameter().setCustomParam("orgId", orgId);
                } else {
                    getView().getFormShowParameter().getCustomParams().remove("orgId");
                }

                getView().cacheFormShowParameter();
                this.getView().showForm(lsp);
                return;
            }

            // Any other value type lists the base data entity named by the assist type's value
            // source.
            DynamicObject valuesource = asstacttype.getDynamicObject("valuesource");
            String entityName = valuesource.getString("id");
            ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);

            ListFilterParameter filterParam = lsp.getListFilterParameter();
            List<QFilter> qFilters = filterParam.getQFilters();
            // 添加过滤显示有效数据
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            DynamicProperty statusProp = entityType.getProperty("status");
            if (statusProp != null) {
                qFilters.add(new QFilter("status", QCP.equals, "C"));
            }
            // The org's base data filter can be null, in which case no org condition is added.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(String.valueOf(getModel().getValue("org_id"))));
            if (orgFilter != null) {
                qFilters.add(orgFilter);
            }
            lsp.setUseOrgId((Long) getModel().getValue("org_id"));

            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            lsp.setCloseCallBack(closeCallBack);
            if (ASSTMEMBER.equals(key)) {
                lsp.setMultiSelect(true);
            }
            this.getView().showForm(lsp);
        } else {
            // Map returned to the parent: returnData holds the formula, followed by the end
            // account number, its level and the account table id.
            Map<String, String> map = Maps.newHashMap();
            // Cancel closes the dialog without returning anything to the parent.
            if ("cancel".equals(key)) {
                this.getView().close();
            } else if ("confirm".equals(key)) {
                StringBuilder returnData = new StringBuilder();
                IDataModel model = this.getModel();

                String ismultiaccount = (String) model.getValue(ISMULTIACCOUNT);
                // In list mode the account part is the selected numbers joined by commas, for
                // example 1001,1122. Each row of the multi-select collection holds its account
                // under fbasedataid.
                if (TYPE_MULT.equals(ismultiaccount)) {
                    DynamicObjectCollection accts = (DynamicObjectCollection) model.getValue(MULTIACCOUNT);
                    if (accts.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("会计科目为空。", "FoumulaAcctAndAssgrpPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    for (DynamicObject acct : accts) {
                        if (returnData.length() != 0) {
                            returnData.append(',');
                        }
                        returnData.append(acct.getDynamicObject("fbasedataid").getString("number"));
                    }
                } else {
                    DynamicObject account = (DynamicObject) model.getValue(ACCOUNT);
                    DynamicObject endaccount = (DynamicObject) model.getValue(ENDACCOUNT);
                    if (account == null || endaccount == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("起始或结束科目为空。", "FoumulaAcctAndAssgrpPlugin_0", "fi-ict-formplugin", new Object[0]));
                        return;
                    }
                    // Equal start and end numbers give a single number; otherwise the range is
                    // written in brackets, so 1001 and 1002 give [1001,1002].
                    // resetAccountAndAssgrp relies on the brackets to tell a range from a list.
                    if (account.getString("number").equals(endaccount.getString("number"))) {
                        returnData.append(account.getString("number"));
                    } else {
                        returnData.append('[');
                        returnData.append(account.getString("number")).append(',');
                        returnData.append(endaccount.getString("number"));
                        returnData.append(']');
                    }
                    // The level check runs after the account part is written, but a mismatch
                    // returns before anything is sent back, so the partial text is discarded.
                    if (account.getLong("level") != endaccount.getLong("level")) {
                        this.getView().showTipNotification(ResManager.loadKDString("连续科目取数时,起始和结束科目的级次应保持一致。", "FoumulaAcctAndAssgrpPlugin_1", "fi-ict-formplugin", new Object[0]));
                        return;
                    }
                }

                DynamicObjectCollection assgrpentity = model.getEntryEntity(ENTRY);
                // appendAssgrps adds the assist pieces to returnData and returns the collected
                // error text; any error text stops the confirm.
                String result = this.appendAssgrps(assgrpentity, returnData);
                if (!StringUtils.isEmpty(result)) {
                    this.getView().showTipNotification(result);
                    return;
                }
                map.put("returnData", returnData.toString());
                // In list mode endaccount is empty, so endaccount and level go back as empty
                // strings; a missing table is sent as "0".
                DynamicObject endaccount = (DynamicObject) getModel().getValue(ENDACCOUNT);
                map.put(ENDACCOUNT, endaccount == null ? "" : endaccount.getString("number"));
                map.put("level", endaccount == null ? "" : endaccount.getString("level"));

                DynamicObject table = (DynamicObject) getModel().getValue("accounttable");
                map.put("accounttable", table == null ? "0" : table.getString("id"));

                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }

    /**
     * For each entry row with the filter box checked, appends |type number| and then the members.
     * Type "1" gives [start,end], any other type gives the member list, and nothing follows when
     * all three member fields are empty. For example, a type 0001 range A to C and a type 0002
     * list X,Y give |0001|[A,C]|0002|X,Y. Error text builds up in the returned string; an empty
     * string means every checked row passed.
     */
    private String appendAssgrps(DynamicObjectCollection assgrpentity, StringBuilder returnData) {
        StringBuilder result = new StringBuilder();
        for (DynamicObject row : assgrpentity) {
            boolean isfilter = row.getBoolean(IS_FILTER);
            if (isfilter) {
                DynamicObject asstacttype = row.getDynamicObject("asstacttype");
                String type = row.getString(TYPE);
                String sasstmember = row.getString(SASSTMEMBER);
                String easstmember = row.getString(EASSTMEMBER);
                String asstmember = row.getString(ASSTMEMBER);
                returnData.append('|');

                String asstacttypeNum = asstacttype.getString("number");
                returnData.append(asstacttypeNum).append('|');

                // This is true only when all three member fields are empty; the row then
                // contributes just its type number.
                boolean isExistMember = org.apache.commons.lang3.StringUtils.isEmpty(sasstmember)
                        && org.apache.commons.lang3.StringUtils.isEmpty(easstmember)
                        && org.apache.commons.lang3.StringUtils.isEmpty(asstmember);
                if (!isExistMember) {
                    if (TYPE_CONSIST.equals(type)) {
                        returnData.append('[');
                        returnData.append(sasstmember).append(',');
                        returnData.append(easstmember);
                        returnData.append(']');
                        // A range with a missing end is still written, but it records an error,
                        // which makes click show the message and stop.
                        if (StringUtils.isEmpty(sasstmember) || StringUtils.isEmpty(easstmember)) {
                            result.append(ResManager.loadKDString("开始或结束成员不能为空。", "FoumulaAcctAndAssgrpPlugin_3", "fi-ict-formplugin", new Object[0]));
                        }
                    } else {
                        returnData.append(asstmember);
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Decides, by field key, whether the F7 list may open and which filters it gets.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object source = e.getSource();
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit t = (BasedataEdit) e.getSource();
            // The account and multiaccount lists get the account filters only when a table is
            // chosen.
            if ("account".equals(t.getKey()) || "multiaccount".equals(t.getKey())) {
                if (this.getModel().getValue("accounttable") != null) {
                    setAccountF7Filter(e);
                }
            }  else if ("accounttable".equals(t.getKey())) {
                // The account table list needs an org, because setAccountTableF7Filter reads the
                // org's id.
                if (this.getModel().getValue("org") == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择核算主体。", "FoumulaAcctAndAssgrpPlugin_4", "fi-ict-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    setAccountTableF7Filter(e);
                }
            }else if ("endaccount".equals(t.getKey())) {
                // The end account cannot be chosen before the start account, and its list is
                // limited to the start account's level, which matches the level check on confirm.
                if (this.getModel().getValue(ACCOUNT) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择起始科目。", "FoumulaAcctAndAssgrpPlugin_5", "fi-ict-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    if (this.getModel().getValue("accounttable") != null) {
                        setAccountF7Filter(e);
                        //传入起始科目，并加过滤等级等于起始级别
                        DynamicObject dy = (DynamicObject) this.getModel().getValue(ACCOUNT);
                        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
                        param.getListFilterParameter().getQFilters().add(new QFilter("level", QCP.equals, dy.getInt("level")));
                    }
                }
            }
        }
    }

    /**
     * Sets the org from the show parameters, picks the table through modifyByOrgChange, then
     * restores a formula passed as the custom param account.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter param = this.getView().getFormShowParameter();

        // The org arrives as a string, and "0" falls back to the current user's org. When the
        // parameter is absent, the current org is used, unless a gl_autotrans page among the
        // ancestors supplies its org_id.
        String orgid = (String) param.getCustomParam("org");
        String accountBookType = (String) param.getCustomParam("accountbookstype");
        if (StringUtils.isNotEmpty(orgid)) {
            long orgId = Long.parseLong(orgid);
            if (orgId == 0) {
                orgId = RequestContext.get().getOrgId();
            }
            getModel().setValue("org", orgId);
            this.modifyByOrgChange(orgId, accountBookType);
        } else {
            long oid = RequestContext.get().getOrgId();
            IFormView view = getAutoTransParentView(this.getView());
            if (view != null) {
                oid = (Long) view.getModel().getValue("org_id");
            }
            getModel().setValue("org", oid);
            this.modifyByOrgChange(oid, accountBookType);
        }
        //根据传入的参数同步数据至模型
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject accounttableDyo = (DynamicObject) getModel().getValue("accounttable");
        // Org and table are read back from the model after modifyByOrgChange; a missing value
        // becomes 0, and resetAccountAndAssgrp then returns without restoring anything.
        this.resetAccountAndAssgrp(org == null ? 0 : org.getLong("id"), accounttableDyo == null ? 0 : accounttableDyo.getLong("id"), (String) param.getCustomParam("account"));
    }


    /**
     * 沿父页面向上查找 gl_autotrans 页面视图，找不到时返回 null
     */
    private IFormView getAutoTransParentView(IFormView curView) {
        String curPageId = curView.getPageId();
        final IFormView originalView = curView;
        // Walks up through parent page ids, starting at the current view. Each step looks up the
        // parent through the original view, and the loop ends when a page id is empty or no view
        // is found.
        while (!StringUtils.isEmpty(curPageId) && !Objects.isNull(curView)) {
            if ("gl_autotrans".equals(curView.getEntityId())) {
                return curView;
            }
            curPageId = curView.getFormShowParameter().getParentPageId();
            curView = originalView.getViewNoPlugin(curPageId);
        }
        return null;
    }

    /**
     * Keeps the account fields, the mode field and the assist entry consistent. Account changes
     * rebuild the entry, org and table changes clear the fields that depend on them, and a row's
     * type switches which member fields are usable.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (ACCOUNT.equals(propName) || "org".equals(propName) || "accounttable".equals(propName) || ENDACCOUNT.equals(propName)) {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject newOne = (DynamicObject) changeSet[0].getNewValue();
            DynamicObject oldOne = (DynamicObject) changeSet[0].getOldValue();
            switch (propName) {
                case ACCOUNT:
                    if (newOne == null) {
                        getModel().deleteEntryData(ENTRY);
                    } else {
                        // Copies the start account into the end account between beginInit and
                        // endInit, so the end account's change handling does not run and rebuild
                        // the entry a second time; updateView then shows the copied value.
                        getModel().beginInit();
                        getModel().setValue(ENDACCOUNT, newOne);
                        getModel().endInit();
                        getView().updateView(ENDACCOUNT);

                        // The entry is rebuilt only when the account id actually changed. Empty
                        // member lists are passed, so earlier filter settings are dropped.
                        if (oldOne == null || newOne.getLong("id") != oldOne.getLong("id")) {
                            this.initAsstEntry(newOne, newOne, new ArrayList<>(5), new HashMap<>(5));
                        }
                    }
                    break;
                // Rebuilds the entry for the range from the current start account to the new end
                // account; with no start account the entry is left as it was.
                case ENDACCOUNT:
                    if (newOne == null) {
                        getModel().deleteEntryData(ENTRY);
                    } else {
                        DynamicObject startaccount = (DynamicObject) getModel().getValue(ACCOUNT);
                        if (startaccount != null) {
                            this.initAsstEntry(startaccount, newOne, new ArrayList<>(5), new HashMap<>(5));
                        }
                    }

                    break;
                // A null book type makes modifyByOrgChange use books whose type has account type
                // "1".
                case "org":
                    Long orgid = newOne == null ? null : newOne.getLong("id");
                    this.modifyByOrgChange(orgid, null);
                    break;
                // Accounts belong to one table, so changing the table clears every account
                // selection; each of these setValue calls may come back through this handler and
                // empty the entry.
                case "accounttable":
                    getModel().setValue(ENDACCOUNT, null);
                    getModel().setValue(MULTIACCOUNT, null);
                    getModel().setValue(ACCOUNT, null);
                    break;
                default:
            }
        } else if (propName.equals(MULTIACCOUNT)) {
            ChangeData[] changeSet = e.getChangeSet();
            // An empty selection clears the entry; otherwise the entry is rebuilt from the assist
            // items that all selected accounts share.
            DynamicObjectCollection newOne = (DynamicObjectCollection) changeSet[0].getNewValue();
            if (newOne == null || newOne.isEmpty()) {
                getModel().deleteEntryData(ENTRY);
            }
            if (newOne != null && !newOne.isEmpty()) {
                List<DynamicObject> acts = DynamicObjectCollectionUtil.getMultiDynamicObjects(newOne);
                this.initMultiAsstEntry(acts, new ArrayList<>(5), new HashMap<>(5));
            }
        } else if (propName.equals(ISMULTIACCOUNT)) {
            // Switching mode clears the other mode's fields: list mode clears start and end, and
            // range mode clears the list.
            String ismultiaccount = (String) getModel().getValue(ISMULTIACCOUNT);
            if (TYPE_MULT.equals(ismultiaccount)) {
                getModel().setValue(ENDACCOUNT, null);
                getModel().setValue(ACCOUNT, null);
            } else {
                getModel().setValue(MULTIACCOUNT, null);
            }
            //辅助成员类型联动处理
        } else if (TYPE.equals(propName)) {

            // Works on the current entry row. Type "1" clears the list member and enables start
            // and end; any other type clears start and end and enables the list member.
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex(ENTRY);
            String type = (String) model.getValue(propName);
            boolean isConsist = TYPE_CONSIST.equals(type);
            if (isConsist) {
                model.setValue(ASSTMEMBER, null, index);
            } else {
                model.setValue(SASSTMEMBER, null, index);
                model.setValue(EASSTMEMBER, null, index);
            }
            getView().setEnable(!isConsist, index, ASSTMEMBER);


            getView().setEnable(isConsist, index, SASSTMEMBER, EASSTMEMBER);
        }
    }

    /**
     * Parses a formula of the form accounts|type|members|type|members back into the model. For
     * example, [1001,1002]|0001|[A,C]|0002|X,Y gives range mode from 1001 to 1002, type 0001 with
     * range A to C, and type 0002 with list X,Y. Returns early when the org, table or formula is
     * missing.
     */
    private void resetAccountAndAssgrp(long orgId, long accounttableId, String accountStr) {
        IDataModel model = this.getModel();
        if (orgId == 0 || accounttableId == 0 || StringUtils.isEmpty(accountStr)) {
            return;
        }
        // Piece 0 holds the accounts; the odd pieces hold assist type numbers and each following
        // even piece holds their members.
        String[] memberStrs = accountStr.split("\\|");
        accountStr = memberStrs[0];
        //带[]表示连续科目，否则为多选科目
        int oldLen = accountStr.length();
        accountStr = accountStr.replace("[", "").replace("]", "");
        int newLen = accountStr.length();

        // With the brackets removed only bare numbers remain, so [1001,1002] yields 1001 and 1002,
        // and 1001,1122 yields both list entries.
        String[] accts = accountStr.split(",");
        // Numbers are resolved to ids only among the org's visible accounts of the given table;
        // numbers not found are missing from the map.
        QFilter qbase = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter qtable = new QFilter("accounttable", QCP.equals, accounttableId);
        QFilter qnum = new QFilter("number", QCP.in, accts);
        //会计科目
        Map<String, Long> numIdsMap = new HashMap<>();
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id,number", new QFilter[]{qbase, qtable, qnum}, null)) {
            while (dt.hasNext()) {
                Row row = dt.next();
                String number = row.getString("number");
                long id = row.getLong("id");
                numIdsMap.put(number, id);
            }
        }


        List<String> asstNums = new ArrayList<>(memberStrs.length - 1);
        Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap = new HashMap<>(memberStrs.length - 1);
        //辅助核算及成员
        //成员值带[]表示连续范围，否则为多选成员
        for (int i = 1; i < memberStrs.length; i += 2) {
            String member = memberStrs[i];
            asstNums.add(member);
            // A type number at the end of the formula has no member piece, because split drops
            // trailing empty strings; it is still marked for filtering, but with no members.
            if (i + 1 < memberStrs.length) {
                AssgrpEntryRowInfo info = null;
                String assgrpValueStr = memberStrs[i + 1];
                int oldAssgrpValueLen = assgrpValueStr.length();
                assgrpValueStr = assgrpValueStr.replace("[", "").replace("]", "");
                int newAssgrpValueLen = assgrpValueStr.length();
                // A length change after removing brackets marks a range: [A,C] becomes type "1"
                // with start A and end C, taking the first and last comma parts. Without brackets
                // the whole text is kept as the member list. A value of [,] splits into no parts
                // and gets no info.
                if (oldAssgrpValueLen != newAssgrpValueLen) {
                    String[] assgrpValues = assgrpValueStr.split(",");
                    if (assgrpValues.length > 0) {
                        info = new AssgrpEntryRowInfo(TYPE_CONSIST, null,
                                assgrpValues[0], assgrpValues[assgrpValues.length - 1]);
                    }
                } else {
                    info = new AssgrpEntryRowInfo(TYPE_MULT, assgrpValueStr, null, null);
                }
                if (info != null) {
                    asstNumAndInfoMap.put(member, info);
                }
            }
        }


        // Range mode sets start and end from the first and last numbers. If either number was not
        // found, the method stops after setting the fields, before the entry is rebuilt with the
        // parsed members.
        if (oldLen != newLen) {
            model.setValue(ISMULTIACCOUNT, TYPE_CONSIST);
            model.setValue(ACCOUNT, numIdsMap.get(accts[0]));
            model.setValue(ENDACCOUNT, numIdsMap.get(accts[accts.length - 1]));
            if (numIdsMap.get(accts[0]) == null || numIdsMap.get(accts[accts.length - 1]) == null) {
                return;
            }
            // This call applies the parsed filter flags and members; any rebuild triggered by the
            // setValue calls uses empty lists.
            this.initAsstEntry((DynamicObject) model.getValue(ACCOUNT), (DynamicObject) model.getValue(ENDACCOUNT), asstNums, asstNumAndInfoMap);
        } else {
            model.setValue(ISMULTIACCOUNT, TYPE_MULT);
            // List mode sets the found ids in the map's iteration order, not in formula order;
            // when none are found, the multi field and the entry stay unset.
            Object[] ids = numIdsMap.values().toArray();
            if (numIdsMap.values().isEmpty()) {
                return;
            }
            model.setValue(MULTIACCOUNT, ids);
            this.initMultiAsstEntry(DynamicObjectCollectionUtil.getMultiDynamicObjects((DynamicObjectCollection) model.getValue(MULTIACCOUNT)), asstNums, asstNumAndInfoMap);
        }
    }


    /**
     * Resets everything that depends on the org, then selects a table from the org's account
     * books. The clearing runs between beginInit and endInit, so the change handlers do not fire
     * for each cleared field.
     */
    private void modifyByOrgChange(Long orgId, String booktypeId) {
        getModel().beginInit();
        getModel().setValue("accounttable", null);
        getModel().setValue(ENDACCOUNT, null);
        getModel().setValue(MULTIACCOUNT, null);
        getModel().setValue(ACCOUNT, null);
        getModel().deleteEntryData(ENTRY);
        getModel().endInit();
        // With no org, or org 0, the fields stay cleared and no book is loaded.
        if (orgId == null || orgId == 0) {
            return;
        }
        QFBuilder bookBuilder = new QFBuilder();
        bookBuilder.add("org.id", QCP.equals, orgId);
        // A book type id other than empty or "0" selects books of that type; otherwise books whose
        // type has account type "1" are used.
        if(StringUtils.isNotEmpty(booktypeId) && !"0".equals(booktypeId)){
            bookBuilder.add("bookstype.id", QCP.equals, Long.parseLong(booktypeId));
        }else{
            bookBuilder.add("bookstype.accounttype", QCP.equals, "1");
        }

        DynamicObject[] dcs = BusinessDataServiceHelper.load(getAccountBookMetadataNumber(), "accounttable,accounttable.name,accounttable.number", bookBuilder.toArray());
        if (dcs != null &&  dcs.length> 0) {
            // The first loaded book's table becomes the account table; with no book the table
            // stays empty.
            getModel().setValue("accounttable", dcs[0].getDynamicObject("accounttable"));
        }
        // Refreshes the whole form to show the values set above.
        getView().updateView();
    }

    /**
     * Receives member picks. Every member field key ends with asstmember, so the one endsWith
     * check covers the list, start and end fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if (returnData != null && actionId.endsWith(ASSTMEMBER)) {

            ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
            if (coll.size() > 0) {
                EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
                int[] selectRows = entryGrid.getSelectRows();
                StringBuilder sb = new StringBuilder();
                for (ListSelectedRow row : coll) {
                    // Selected numbers are joined by commas, with empty ones skipped; rows A01 and
                    // A02 give A01,A02.
                    if (StringUtils.isNotEmpty(row.getNumber())) {
                        if (sb.length() != 0) {
                            sb.append(',');
                        }
                        sb.append(row.getNumber());
                    }
                }
                // Writes to the field named by the action id on the first selected entry row, the
                // row the picker was opened from.
                getModel().setValue(actionId, sb.toString(), selectRows[0]);
            }
        }
    }

    /**
     * Member settings parsed from one assist piece of a formula: type "1" uses the start and end
     * members, and type "2" uses the list member.
     */
    static class AssgrpEntryRowInfo {
        private String type;
        private String asstmember;
        private String sasstmember;
        private String easstmember;

        AssgrpEntryRowInfo(String type, String asstmember, String sasstmember, String easstmember) {
            this.type = type;
            this.asstmember = asstmember;
            this.sasstmember = sasstmember;
            this.easstmember = easstmember;
        }
    }

    /**
     * Fills the assist entry for a range. It loads every account of the org and table whose number
     * lies between the start and end numbers, keeps the assist items they all share, and creates
     * one row per item. Rows whose type number appears in asstNums are checked for filtering and
     * take their members from asstNumAndInfoMap. Number bounds compare as text, so the range 1001
     * to 1002 also takes 100101.
     */
    private void initAsstEntry(DynamicObject startAcct, DynamicObject endAcct, List<String> asstNums,
                               Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
        getModel().beginInit();

        // Selector for the load: the account id plus the check item entry and the assist item
        // fields read below.
        String selector = genUniqueKey("id", "checkitementry",
                "checkitementry.asstactitem", "checkitementry.asstactitem.number",
                "checkitementry.asstactitem.name", "checkitementry.asstactitem.flexfield",
                "checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        List<QFilter> qfs = new ArrayList(3);
        if (org != null) {
            QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id")) ;
            qfs.add(qids);
        }
        DynamicObject table = (DynamicObject) this.getModel().getValue("accounttable");
        if (table != null) {
            qfs.add(new QFilter("accounttable", QCP.equals, table.getLong("id")));
        }
        QFilter idFilter = new QFilter("number", QCP.large_than_or_equals, startAcct.getString("number")).and(new QFilter("number", QCP.less_than_or_equals, endAcct.getString("number")));
        qfs.add(idFilter);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", selector, qfs.toArray(new QFilter[0]));
        DynamicObjectCollection checkitemEntry = this.getRetainCollection(accounts);

        // Rows are created in bulk up front. i counts only rows actually filled, so a check item
        // without an assist item does not use up a row.
        if (checkitemEntry.size() > 0) {
            getModel().deleteEntryData(ENTRY);
            getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
            int i = 0;
            for (DynamicObject checkitem : checkitemEntry) {
                DynamicObject asst = checkitem.getDynamicObject("asstactitem");
                if (asst == null) {
                    continue;
                }
                String asstNumber = asst.getString("number");
                DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY, i);
                int index = asstNums.indexOf(asstNumber);
                if (index >= 0) {
                    rowObj.set(IS_FILTER, Boolean.TRUE);
                    AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
                    if (info != null) {
                        rowObj.set(TYPE, info.type);
                        if (TYPE_CONSIST.equals(info.type)) {
                            rowObj.set(SASSTMEMBER, info.sasstmember);
                            rowObj.set(EASSTMEMBER, info.easstmember);
                        } else {
                            rowObj.set(ASSTMEMBER, info.asstmember);
                        }
                    }
                }
                rowObj.set("asstacttype", asst);
                rowObj.set("asstnum", asstNumber);
                i++;
            }
        } else {
            getModel().deleteEntryData(ENTRY);
        }
        // endInit closes the phase opened at the top; the view is then refreshed and each row's
        // member fields are enabled according to its type.
        getModel().endInit();
        getView().updateView();
        this.setEntryEnable(getModel().getEntryEntity(ENTRY));
    }

    /**
     * List-mode counterpart of initAsstEntry: the accounts are loaded by their ids instead of a
     * number range, and the rows are filled the same way.
     */
    private void initMultiAsstEntry(List<DynamicObject> newDys, List<String> asstNums,
                                    Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
        getModel().beginInit();
        String selector = genUniqueKey("id", "checkitementry",
                "checkitementry.asstactitem", "checkitementry.asstactitem.number",
                "checkitementry.asstactitem.name", "checkitementry.asstactitem.flexfield",
                "checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype");
        List<Long> ids = new ArrayList(10);
        for (DynamicObject newDy : newDys) {
            ids.add(newDy.getLong("id"));
        }
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        QFilter[] filters = new QFilter[]{idFilter};
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", selector, filters);
        DynamicObjectCollection checkitemEntry = this.getRetainCollection(accounts);
        if (checkitemEntry.size() > 0) {
            getModel().deleteEntryData(ENTRY);
            getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
            int i = 0;
            for (DynamicObject checkitem : checkitemEntry) {
                DynamicObject asst = checkitem.getDynamicObject("asstactitem");
                if (asst == null) {
                    continue;
                }
                String asstNumber = asst.getString("number");
                DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY, i);
                int index = asstNums.indexOf(asstNumber);
                if (index >= 0) {
                    rowObj.set(IS_FILTER, Boolean.TRUE);
                    AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
                    if (info != null) {
                        rowObj.set(TYPE, info.type);
                        if (TYPE_CONSIST.equals(info.type)) {
                            rowObj.set(SASSTMEMBER, info.sasstmember);
                            rowObj.set(EASSTMEMBER, info.easstmember);
                        } else {
                            rowObj.set(ASSTMEMBER, info.asstmember);
                        }
                    }
                }
                rowObj.set("asstacttype", asst);
                rowObj.set("asstnum", asstNumber);
                i++;
            }
        } else {
            getModel().deleteEntryData(ENTRY);
        }
        getModel().endInit();
        getView().updateView();
        setEntryEnable(getModel().getEntryEntity(ENTRY));
    }

    /**
     * Enables the type field on every row. A row of type "2" gets only the list member field; any
     * other type, including no type, gets only the start and end fields.
     */
    private void setEntryEnable(DynamicObjectCollection entry) {
        IFormView view = this.getView();
        for (int i = 0; i < entry.size(); i++) {
            String typeVal = entry.get(i).getString(TYPE);
            view.setEnable(true, i, TYPE);
            if (TYPE_MULT.equalsIgnoreCase(typeVal)) {
                view.setEnable(true, i, ASSTMEMBER);
                view.setEnable(false, i, SASSTMEMBER, EASSTMEMBER);
            } else {
                view.setEnable(false, i, ASSTMEMBER);
                view.setEnable(true, i, SASSTMEMBER, EASSTMEMBER);
            }
        }
    }

    /**
     * Returns the check item entries whose assist item appears on every given account, matched by
     * asstactitem_id. For accounts with items {1,2,3} and {2,3,4}, the result holds items 2 and 3.
     * A null or empty array gives an empty collection, and the order follows the hash set.
     */
    private DynamicObjectCollection getRetainCollection(DynamicObject[] accounts) {
        Set<Long> idSets = Sets.newHashSet();
        Map<Long, DynamicObject> idMaps = Maps.newHashMap();
        if (accounts != null) {
            for (int i = 0; i < accounts.length; i++) {
                Set<Long> curSets = Sets.newHashSet();
                DynamicObject account = accounts[i];
                for (DynamicObject dynamicObject : account.getDynamicObjectCollection("checkitementry")) {
                    // When several accounts share an item, the entry from the last account is the
                    // one kept in the map.
                    idMaps.put(dynamicObject.getLong("asstactitem_id"), dynamicObject);
                    curSets.add(dynamicObject.getLong("asstactitem_id"));
                }
                // The first account seeds the set, and each later one narrows it with retainAll.
                if (i == 0) {
                    idSets = curSets;
                } else {
                    idSets.retainAll(curSets);
                }
            }
        }

        DynamicObjectCollection checkitemEntry = new DynamicObjectCollection();
        for (Long id : idSets) {
            DynamicObject dyo = idMaps.get(id);
            if (dyo != null) {
                checkitemEntry.add(dyo);
            }
        }
        return checkitemEntry;
    }

    /**
     * Joins the given field names with commas into one selector string; at least one argument is
     * needed, because the first is read unconditionally.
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
