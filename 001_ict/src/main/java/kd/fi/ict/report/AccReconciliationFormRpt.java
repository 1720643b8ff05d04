/*
 * Drives an account reconciliation report that compares an own organization with an opposite
 * organization. Before a query runs, an amount type must be chosen. As rows arrive, the chosen
 * period is stamped onto every row. Total rows (rowtype 1) have their key columns blanked and
 * carry a localized total label, while detail rows get flat copies of the scheme and currency
 * names. On detail rows the eight amount columns are hyperlinks. Clicking one builds a QFilter
 * from that row and the query's amount type, then opens the related account record list in a new
 * tab with the filter serialized into a custom parameter.
 */
package kd.fi.ict.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.ict.enums.TransactionType;

/**
 * Registers itself as both the F7 listener and the hyperlink listener, so the overrides below
 * receive events only from the two controls wired up in registerListener.
 */
public class AccReconciliationFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Only the scheme field gets the F7 listener, and beforeF7Select still checks the key, so
        // events from any other source are ignored.
        BasedataEdit reconschemefield = this.getControl("reconschemefield");
        reconschemefield.addBeforeF7SelectListener(this);
        // Every hyperlink click on the report grid reaches hyperLinkClick, but packageData decides
        // which cells actually render as links.
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String amountType = filterInfo.getString("amounttype");
        // A null amount type stops the query with a tip. Any non-null value passes, and later any
        // value other than "balance" selects the period-based drill filters.
        if (null == amountType) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择金额类型。", "AccReconciliationFormRpt_0",
                    "fi-ict-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Lists both the reference columns and the flat name columns that processRowData fills, so
     * each reference and its name copy are handled alike.
     */
    public void setMergeColums(List<String> columns) {
        columns.add("period");
        columns.add("reconscheme");
        columns.add("currency");
        columns.add("ownorg");
        columns.add("opporg");
        columns.add("reconschemename");
        columns.add("currencyname");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit)e.getSource();
        if ("reconschemefield".equals(baseData.getKey())) {
        // The scheme picker offers only enabled schemes whose transaction type is not cash flow.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("transactiontype", "!=", TransactionType.CASH_FLOW.getTransactionType()));
        ListShowParameter f7List = (ListShowParameter) e.getFormShowParameter();
        f7List.getListFilterParameter().setQFilters(qFilters);
        }
    }

    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // The period comes from the query filter rather than the row, so every row gets the same
        // period until total rows clear it below.
        DynamicObject period = this.getQueryParam().getFilter().getDynamicObject("periodfield");
        String totalMsg = ResManager.loadKDString("合计", "AccReconciliationFormRpt_1", "fi-ict-formplugin", new Object[0]);
        for (DynamicObject row : rowData) {
            row.set("period", period);
            // A rowtype of 1 marks a total row. Its period, scheme, organizations and own account
            // are cleared, and the scheme name column shows the localized total text instead.
            if (row.getLong("rowtype") == 1L) {
                row.set("period", null);
                row.set("reconscheme", null);
                row.set("ownorg", null);
                row.set("opporg", null);
                row.set("ownaccountnumber", null);
                row.set("ownaccount", null);
                row.set("ownorg", null);
                row.set("reconschemename", totalMsg);
            } else {
                // Detail rows have their period and year difference cleared. They also receive
                // text copies of the scheme and currency names, which the merge column list
                // includes.
                row.set("perioddiff", null);
                row.set("yeardiff", null);
                row.set("reconschemename", row.get("reconscheme.name"));
                row.set("currencyname", row.get("currency.name"));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // On total rows all eight amount fields are marked as no-link, so only detail rows offer
        // the drill; a total row's cleared organizations and scheme would otherwise feed into the
        // filter.
        if (e.getRowData().getLong("rowtype") == 1L) {
            e.getNoLinkKey().addAll(getLinkFields());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Clicks on other columns are ignored. A field added to getLinkFields also needs a case in
        // showRelaccRrecord; without one, the drill would filter only by scheme and currency, with
        // an empty dc and an org of 0.
        if (getLinkFields().contains(fieldName)) {
            showRelaccRrecord(fieldName, event.getRowIndex());
        }

    }

    /**
     * The "p" fields filter with the own org as org, the opposite org as oporg, and the own
     * account; the "opp" fields swap the orgs and use the opposite account. Debit fields set dc to
     * "1" and credit fields to "-1". For example, clicking oppcreditfor with a non-balance amount
     * type yields org = opporg, oporg = ownorg, ori_period = the period id, account = oppaccount
     * and dc = -1. The org value is forwarded separately as its own parameter.
     */
    private void showRelaccRrecord(String fieldName, int rowIndex) {
        ReportList control = (ReportList)this.getControl("reportlistap");
        DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
        QFilter filter = new QFilter("reconscheme", "=", rowData.getLong("reconscheme.id"));
        filter.and(new QFilter("currency", "=", rowData.getLong("currency.id")));
        // The end date comes from the row's period, which processRowData set from the query
        // filter, so it is the queried period's end.
        Date endDate = rowData.getDate("period.enddate");
        String dc = "";
        long org = 0L;
        String amountType = this.getQueryParam().getFilter().getString("amounttype");
        // A null or any non-"balance" amount type takes the period-equality branch and also adds
        // the dc filter further down.
        boolean isBalance = "balance".equals(amountType);
        switch (fieldName) {
            case "pdebitfor":
                filter.and(new QFilter("org", "=", rowData.getLong("ownorg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("opporg.id")));
                if (isBalance) {
                    filter.and(new QFilter("bookeddate", "<=", endDate));
                } else {
                    filter.and(new QFilter("ori_period", "=", rowData.getLong("period.id")));
                }
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("ownaccount.id")));
                dc = "1";
                org = rowData.getLong("ownorg.id");
                break;
            case "pcreditfor":
                filter.and(new QFilter("org", "=", rowData.getLong("ownorg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("opporg.id")));
                if (isBalance) {
                    filter.and(new QFilter("bookeddate", "<=", endDate));
                } else {
                    filter.and(new QFilter("ori_period", "=", rowData.getLong("period.id")));
                }
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("ownaccount.id")));
                dc = "-1";
                org = rowData.getLong("ownorg.id");
                break;
            case "pyeardebitfor":
                filter.and(new QFilter("org", "=", rowData.getLong("ownorg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("opporg.id")));
                // Year-to-date fields always span January 1 of the end date's year through the end
                // date, whatever the amount type. An end date in June, for example, covers January
                // through that date.
                filter.and(new QFilter("bookeddate", ">=", getFirstDayOfYear(endDate)));
                filter.and(new QFilter("bookeddate", "<=", endDate));
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("ownaccount.id")));
                dc = "1";
                org = rowData.getLong("ownorg.id");
                break;
            case "pyearcreditfor":
                filter.and(new QFilter("org", "=", rowData.getLong("ownorg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("opporg.id")));
                filter.and(new QFilter("bookeddate", ">=", getFirstDayOfYear(endDate)));
                filter.and(new QFilter("bookeddate", "<=", endDate));
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("ownaccount.id")));
                dc = "-1";
                org = rowData.getLong("ownorg.id");
                break;
            case "oppdebitfor":
                filter.and(new QFilter("org", "=", rowData.getLong("opporg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("ownorg.id")));
                if (isBalance) {
                    filter.and(new QFilter("bookeddate", "<=", endDate));
                } else {
                    filter.and(new QFilter("ori_period", "=", rowData.getLong("period.id")));
                }
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("oppaccount.id")));
                dc = "1";
                org = rowData.getLong("opporg.id");
                break;
            case "oppcreditfor":
                filter.and(new QFilter("org", "=", rowData.getLong("opporg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("ownorg.id")));
                if (isBalance) {
                    filter.and(new QFilter("bookeddate", "<=", endDate));
                } else {
                    filter.and(new QFilter("ori_period", "=", rowData.getLong("period.id")));
                }
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("oppaccount.id")));
                dc = "-1";
                org = rowData.getLong("opporg.id");
                break;
            case "oppyeardebitfor":
                filter.and(new QFilter("org", "=", rowData.getLong("opporg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("ownorg.id")));
                filter.and(new QFilter("bookeddate", ">=", getFirstDayOfYear(endDate)));
                filter.and(new QFilter("bookeddate", "<=", endDate));
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("oppaccount.id")));
                dc = "1";
                org = rowData.getLong("opporg.id");
                break;
            case "oppyearcreditfor":
                filter.and(new QFilter("org", "=", rowData.getLong("opporg.id")));
                filter.and(new QFilter("oporg", "=", rowData.getLong("ownorg.id")));
                filter.and(new QFilter("bookeddate", ">=", getFirstDayOfYear(endDate)));
                filter.and(new QFilter("bookeddate", "<=", endDate));
                filter.and(new QFilter("account.masterid", "=", rowData.getLong("oppaccount.id")));
                dc = "-1";
                org = rowData.getLong("opporg.id");
                break;

        }
        // The debit/credit filter is applied only to non-balance drills, so balance drills return
        // both sides. dc stays empty only when no case matched.
        if (!isBalance) {
            if (!StringUtils.isEmpty(dc)) {
                filter.and(new QFilter("dc", "=", dc));
            }
        }
        // Opens ict_relacctrecord in the generic list form in a new main tab with both filter
        // panels hidden. The drill criteria travel only through the "filter" and "org" custom
        // parameters.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ict_relacctrecord");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("filter", filter.toSerializedString());
        parameter.setCustomParam("org", org);
        parameter.setShowFilter(false);
        parameter.setShowQuickFilter(false);
        this.getView().showForm(parameter);
    }

    /**
     * Returns midnight on January 1 of the date's year in the default time zone. clear() resets
     * every field, so setting only YEAR leaves the month at January, the day at 1 and the time at
     * zero.
     */
    private static Date getFirstDayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // 清除所有时间域
        calendar.clear();
        // 设置为当年的1月1日
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }

    /**
     * Builds a fresh list of the eight drillable amount fields on each call; both packageData and
     * hyperLinkClick rely on it.
     */
    private List<String> getLinkFields() {
        return Arrays.asList("pdebitfor", "pcreditfor", "pyeardebitfor", "pyearcreditfor", "oppdebitfor",
                "oppcreditfor", "oppyeardebitfor", "oppyearcreditfor");
    }
}
