/*
 * Drives the cash-flow-item reconciliation report grid. It limits the reconciliation scheme picker
 * to enabled cash-flow schemes and fills each row's display columns before rendering. It turns
 * eight amount columns into hyperlinks on detail rows only. A click on one of those links opens
 * the ict_relcfrecord list in a new tab. That list is filtered by the clicked row's scheme,
 * currency, organisation pair, cash-flow item, and either its period or its year-to-date range.
 * The lists from linkFields, ownFields and oppFields decide which cells link and which side of the
 * organisation pair counts as the own side.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.ict.enums.TransactionType;

public class CfitemFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers this plugin for grid link clicks, but hyperLinkClick only reads the field
        // name; the lambda listener registered below does the real work.
        ReportList reportList = (ReportList) getControl("reportlistap");
        reportList.addHyperClickListener(this);

        final Toolbar bar = (Toolbar) this.getControl("toolbarap");
        bar.addItemClickListener(this);

        final BasedataEdit scheme = (BasedataEdit) this.getControl("reconschemefield");
        // Appends to the picker's existing filters rather than replacing them, so any filters the
        // platform already set on the scheme list are kept.
        scheme.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("transactiontype", "=", TransactionType.CASH_FLOW.getTransactionType()));
        });

        // Same grid as above; this listener takes the row whose cell was clicked.
        ReportList control = (ReportList) getControl("reportlistap");
        control.addHyperClickListener(evt -> {
            int rowIndex = evt.getRowIndex();
            // The row is looked up through the report model by the clicked row index, so it
            // carries the values set in processRowData.
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            String name = evt.getFieldName();
            if(linkFields().contains(name)){
                String billType = "ict_relcfrecord";
                showBillEditForm(rowData,billType,name);
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Rows whose rowtype is "1" get all eight link fields added to the no-link keys, so those
        // cells render as plain text; showBillEditForm also returns early for such rows.
        if (e.getRowData().get("rowtype").equals("1")) {
            e.getNoLinkKey().addAll(linkFields());
        }
    }



    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        event.getFieldName();
    }

    private void showBillEditForm(DynamicObject rowData
            ,String sourceBillTypeId
            ,String name) {

        // A second guard for rowtype "1", whose scheme, organisation and item columns were set to
        // null in processRowData and could not build filters.
        if (rowData.getString("rowtype").equals("1")) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(sourceBillTypeId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        //设置自定义参数
        List<QFilter> qFilters = new ArrayList<>(16);
        QFilter reconschemeQfilter = new QFilter("reconscheme", "=", rowData.getLong("reconscheme.id"));
        qFilters.add(reconschemeQfilter);
        QFilter currencyQfilter = new QFilter("currency", "=", rowData.getLong("currency.id"));
        qFilters.add(currencyQfilter);
        QFilter ownQfilter = null;
        QFilter oppQfilter = null;
        QFilter cfitemQfilter = null;
        QFilter periodQfilter = null;
        // The period comes from the row, where processRowData copied it from the filter panel's
        // period.
        DynamicObject periodDyn = rowData.getDynamicObject("period");
        Date enddate = periodDyn.getDate("enddate");
        // The year is the first four characters of the period name; Integer.parseInt in
        // getYearFirst throws if those are not digits.
        String year = periodDyn.getString("name").substring(0,4);
        long periodId = periodDyn.getLong("id");
        // Own-side columns filter records by org equal to ownorg, counterpart equal to opporg, and
        // the own cash-flow item matched on its masterid.
        if (ownFields().contains(name)) {
            showParameter.getCustomParams().put("ownOrg",rowData.getLong("ownorg.id"));
            ownQfilter = new QFilter("org", "=", rowData.getLong("ownorg.id"));
            oppQfilter = new QFilter("oporg", "=", rowData.getLong("opporg.id"));
            cfitemQfilter = new QFilter("cashflowitem.masterid", "=", rowData.getLong("owncfitem.id"));
            // Period columns match the record's ori_period exactly; year columns instead take
            // bookeddate from the first day of the year up to the period's end date.
            if ("ownperiodin".equals(name) || "ownperiodout".equals(name)) {
                periodQfilter = new QFilter("ori_period", "=", periodId);
            }
            if ("ownyearin".equals(name) || "ownyearout".equals(name)) {
                periodQfilter = new QFilter("bookeddate", ">=",getYearFirst(year));
                QFilter yearQfilter = new QFilter("bookeddate", "<=", enddate);
                qFilters.add(yearQfilter);
            }

        }
        // Opposite-side columns swap the two organisations and use the opposite cash-flow item, so
        // the list shows the counterpart's records.
        if (oppFields().contains(name)) {
            showParameter.getCustomParams().put("ownOrg",rowData.getLong("opporg.id"));
            ownQfilter = new QFilter("org", "=", rowData.getLong("opporg.id"));
            oppQfilter = new QFilter("oporg", "=", rowData.getLong("ownorg.id"));
            cfitemQfilter = new QFilter("cashflowitem.masterid", "=", rowData.getLong("oppcfitem.id"));
            if ("oppperiodin".equals(name) || "oppperiodout".equals(name)) {
                periodQfilter = new QFilter("ori_period", "=", periodId);
            }
            if ("oppyearin".equals(name) || "oppyearout".equals(name)) {
                periodQfilter = new QFilter("bookeddate", ">=",getYearFirst(year));
                QFilter yearQfilter = new QFilter("bookeddate", "<=", enddate);
                qFilters.add(yearQfilter);
            }
        }

        // The clicked name is always one of linkFields, so exactly one branch above ran and all
        // four filters are set before they are added.
        qFilters.add(ownQfilter);
        qFilters.add(oppQfilter);
        qFilters.add(cfitemQfilter);
        qFilters.add(periodQfilter);
        // The filters are sent to the opened list as a Base64-serialised custom parameter named
        // qFilters, together with ownOrg.
        showParameter.getCustomParams().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    private List<String> linkFields() {
        return Arrays.asList("ownperiodin","ownperiodout","ownyearin","ownyearout"
                ,"oppperiodin","oppperiodout","oppyearin","oppyearout");
    }

    private List<String> ownFields() {
        return Arrays.asList("ownperiodin","ownperiodout","ownyearin","ownyearout");
    }

    private List<String> oppFields() {
        return Arrays.asList("oppperiodin","oppperiodout","oppyearin","oppyearout");
    }

    /**
     * Calendar.clear() zeroes every field, so only the year is set and the result is midnight on
     * the first day of that year in the default time zone.
     */
    private Date getYearFirst(String year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        return calendar.getTime();
    }

    /**
     * Adds the keys of the columns whose cells the grid merges.
     */
    public void setMergeColums(List<String> columns) {
        columns.add("period");
        columns.add("currencyname");
        columns.add("tips");
        columns.add("ownorg");
        columns.add("opporg");
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn column : columns) {
            if(column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                // The assgrp column starts hidden and is shown only when the showassist filter is
                // true.
                if (key.equals("assgrp")) {
                    col.setHide(Boolean.TRUE);
                    if(getQueryParam().getFilter().getBoolean("showassist")) {
                        col.setHide(Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * Stamps every row with the filter panel's period. Rows with rowtype 1 have their identity
     * columns cleared and get the localized summary caption as tips. All other rows take tips from
     * the scheme name and currencyname from the currency name, and have perioddiff and yeardiff
     * cleared.
     */
    public void processRowData(final String gridId, final DynamicObjectCollection rowData, final ReportQueryParam queryParam) {
        DynamicObject period = getQueryParam().getFilter().getDynamicObject("periodfield");
        String tips = ResManager.loadKDString("合计","AccReconciliationFormRpt_1", "fi-ict-formplugin", new Object[0]);
        for(final DynamicObject row : rowData){
            // The period is set before the rowtype check, so summary rows get it first and then
            // have it set back to null.
            row.set("period", period);
            if(row.getLong("rowtype") == 1L){
                row.set("period",null);
                row.set("reconscheme",null);
                row.set("ownorg",null);
                row.set("opporg",null);
                row.set("owncfitemnumber",null);
                row.set("owncfitem",null);
                row.set("currencyname",null);
                row.set("tips", tips);
            }else{
                row.set("tips", row.get("reconscheme.name"));
                row.set("currencyname", row.get("currency.name"));
                row.set("perioddiff", null);
                row.set("yeardiff", null);
            }
        }
    }
}
