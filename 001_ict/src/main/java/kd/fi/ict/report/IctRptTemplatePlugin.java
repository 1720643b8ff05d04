/*
 * Backs the filter panel shared by the intercompany reports. On new data it defaults the own
 * organisation and period type and builds the currency combo. That combo holds an all-currencies
 * item followed by every bd_currency record, with CNY preselected when present. The F7 pickers
 * follow an order: own organisation, then period type, then period. Each picker refuses to open
 * until the field before it has a value, and a change of period type clears a period that no
 * longer belongs to it. verifyQuery blocks the query until own organisation, period type, period,
 * reconciliation scheme and currency are all filled.
 */
package kd.fi.ict.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.ListFilterUtils;
import kd.fi.ict.util.PermissonType;

public class IctRptTemplatePlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    protected static String CURRENCYFIELD = "currencyfield";
    private static final String OWNORGFIELD = "ownorgfield";
    private static final String OPPORGFIELD = "opporgfield";
    private static final String PERIODFIELD = "periodfield";
    private static final String PERIODTYPE = "periodtype";

    /**
     * Caption for the "allcurrency" combo item that getCurrencyItems puts first.
     */
    protected static LocaleString getAllCurrency() {
        return new LocaleString(ResManager.loadKDString("所有币别", "IctRptTemplatePlugin_0", "fi-ict-formplugin", new Object[0]));
    }

    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // Own-organisation defaulting runs only when at least one organisation has view permission
        // for this report entity; otherwise org and period type stay empty.
        List<Long> orgIds = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), true, PermissonType.VIEW);
        if (!orgIds.isEmpty()) {
            // Keeps the current request's organisation if it is permitted; otherwise falls back to
            // the first permitted organisation.
            Long orgid = RequestContext.get()
                    .getOrgId();
            if (!orgIds.contains(orgid)) {
                orgid = orgIds.get(0);
            }
            this.getModel()
                    .setValue(OWNORGFIELD, new Object[]{orgid});
            this.setPeriodTypeDefValue(orgid);
        }
        // The currency combo is built whether or not an organisation was found.
        this.initCurrency();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Each of the four pickers routes to this plugin's beforeF7Select, which branches on the
        // control key.
        BasedataEdit ownorgBase = (BasedataEdit) this.getView().getControl(OWNORGFIELD);
        ownorgBase.addBeforeF7SelectListener(this);
        BasedataEdit opporgBase = (BasedataEdit) this.getView().getControl(OPPORGFIELD);
        opporgBase.addBeforeF7SelectListener(this);
        BasedataEdit periodBase = (BasedataEdit) this.getView().getControl(PERIODFIELD);
        periodBase.addBeforeF7SelectListener(this);
        BasedataEdit periodtypeBase = (BasedataEdit) this.getView().getControl(PERIODTYPE);
        periodtypeBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case OWNORGFIELD:
                ListFilterUtils.setPeriodTypeDefaultValue(this.getView(),OWNORGFIELD);
                break;
            case PERIODTYPE:
                // When the period type changes, the primary keys of all bd_period records of the
                // new type are fetched with no row limit.
                List<QFilter> filters = Collections.singletonList(
                        new QFilter("periodtype", "=", this.getModel().getValue("periodtype_id")));
                List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("bd_period",
                        filters.toArray(new QFilter[0]), null,-1);
                DynamicObject period = (DynamicObject) this.getModel().getValue("periodfield");
                // The current period is kept only if its key is among those of the new type;
                // otherwise it is cleared, so a period never mismatches its type.
                if (Objects.nonNull(period) && pkIds.contains(period.getPkValue())) {
                    this.getModel().setValue("periodfield", period.getPkValue());
                }else {
                    this.getModel().setValue("periodfield", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据本方组织设置默认期间类型
     * @param defId 本方组织
     */
    private void setPeriodTypeDefValue(long defId) {
        // Expands the organisation to its child organisations and collects their period types.
        // When several exist, the chosen one depends on the set's iteration order, and none is set
        // when the set is empty.
        Set<Long> childOrgId = ICTUtils.
                getChildOrgId(new HashSet<>(Collections.singletonList(defId)),true);
        Set<Long> periodTypeByOrgs = AccSysUtil.getPeriodTypeByOrgs(childOrgId);
        if (Objects.nonNull(periodTypeByOrgs) && periodTypeByOrgs.size() > 0) {
            this.getModel().setValue(PERIODTYPE,periodTypeByOrgs.iterator().next());
        }
    }

    private void initCurrency() {
        ComboEdit currency = (ComboEdit) this.getControl(CURRENCYFIELD);
        currency.setComboItems(this.getCurrencyItems());
    }

    /**
     * Besides building the items, this sets the currency field to the record whose number is CNY,
     * ignoring case. If none matches, no default is set here; if several match, the last one wins.
     */
    protected List<ComboItem> getCurrencyItems() {
        List<ComboItem> currColl = new ArrayList<>();
        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(getAllCurrency());
        currColl.add(allCur);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id,name,number", null);
        Iterator<DynamicObject> iter = coll.iterator();

        while (iter.hasNext()) {
            DynamicObject obj = iter.next();
            ComboItem item = new ComboItem();
            // Item values are currency ids as strings, next to the literal "allcurrency" value of
            // the first item.
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            if ("CNY".equalsIgnoreCase(obj.getString("number"))) {
                this.getModel()
                        .setValue(CURRENCYFIELD, obj.getString("id"));
            }

            currColl.add(item);
        }

        return currColl;
    }

    public void beforeF7Select(final BeforeF7SelectEvent event) {
        BasedataEdit baseData = (BasedataEdit) event.getSource();
        ListShowParameter f7List = (ListShowParameter) event.getFormShowParameter();
        // The period type picker needs at least one own organisation. It then offers only the
        // period types used by account books of the selected organisations whose books type has
        // account type "1".
        if (PERIODTYPE.equals(baseData.getKey())) {
            if (this.getModel().getValue(OWNORGFIELD) == null || ((DynamicObjectCollection) this.getModel().getValue(OWNORGFIELD)).isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择本方组织。", "IctRptTemplatePlugin_1", "fi-ict-report", new Object[0]));
                event.setCancel(true);
                return;
            }
            DynamicObjectCollection ownorgDyns = (DynamicObjectCollection) this.getModel().getValue(OWNORGFIELD);
            // Each entry of the multi-select field wraps the chosen organisation under
            // fbasedataid.
            Set<Long> ownorg = ownorgDyns.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            QFilter orgF = new QFilter("org","in", ownorg);
            QFilter typeB = new QFilter("bookstype.accounttype","=","1");
            DynamicObjectCollection bookDyns = QueryServiceHelper.query("gl_accountbook", "id,periodtype",
                    new QFilter[]{orgF, typeB});
            Set<Long> periodTypes = bookDyns.stream().map(o -> o.getLong("periodtype")).collect(Collectors.toSet());
            List<QFilter> filters = new ArrayList<>();
            QFilter qFilter= new QFilter("id","in", periodTypes);
            filters.add(qFilter);
            // setQFilters replaces any filters already on the list, unlike the own-organisation
            // branch, which appends.
            f7List.getListFilterParameter().setQFilters(filters);
        }
        // The period picker needs a period type, lists only periods of that type, and preselects
        // the current period when one is set.
        if (PERIODFIELD.equals(baseData.getKey())) {
            if (this.getModel().getValue(PERIODTYPE) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "IctRptTemplatePlugin_6", "fi-ict-report", new Object[0]));
                event.setCancel(true);
                return;
            }
            List<QFilter> filters = new ArrayList<>();
            QFilter qFilter= new QFilter("periodtype","=", this.getModel().getValue("periodtype_id"));
            filters.add(qFilter);
            f7List.getListFilterParameter().setQFilters(filters);
            DynamicObject period = (DynamicObject) this.getModel().getValue("periodfield");
            if (period != null) {
                f7List.setSelectedRow(period.getPkValue());
            }
        }
        if (OWNORGFIELD.equals(baseData.getKey())) {
            List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), true, PermissonType.VIEW);
            // Limits the own-organisation picker to the organisations with view permission that
            // afterCreateNewData also draws its default from.
            f7List.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
        }
    }

    /**
     * Checks the fields in a fixed order and shows a tip for the first missing one only. It
     * returns true only when all five are present, and the "allcurrency" value counts as a chosen
     * currency.
     */
    public boolean verifyQuery(final ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection org = filterInfo.getDynamicObjectCollection(OWNORGFIELD);
        if (null == org || org.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择本方组织。", "IctRptTemplatePlugin_1", "fi-ict-report", new Object[0]));
            return false;
        } else {
            DynamicObject periodtype = filterInfo.getDynamicObject(PERIODTYPE);
            if (null == periodtype) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "IctRptTemplatePlugin_6", "fi-ict-report", new Object[0]));
                return false;
            }
            DynamicObject period = filterInfo.getDynamicObject(PERIODFIELD);
            if (null == period) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "IctRptTemplatePlugin_3", "fi-ict-report", new Object[0]));
                return false;
            } else {
                DynamicObjectCollection reconscheme = filterInfo.getDynamicObjectCollection("reconschemefield");
                if (null == reconscheme || reconscheme.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择对账方案。", "IctRptTemplatePlugin_4", "fi-ict-report", new Object[0]));
                    return false;
                } else {
                    String currency = filterInfo.getString(CURRENCYFIELD);
                    if (null == currency) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择币别。", "IctRptTemplatePlugin_5", "fi-ict-report", new Object[0]));
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
    }
}
