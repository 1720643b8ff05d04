// Stand-in for the host platform: an open report form: its filter panel is the model, its grid shows the query's rows.
package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    public static final String GRID = "reportlistap";
    private ReportQueryParam queryParam;
    private String lastRows;

    public ReportView(FormShowParameter param, FormView parent, String entityId) {
        super(param, parent, entityId);
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam != null ? queryParam : new ReportQueryParam(new FilterInfo(model.getDataEntity()));
    }

    @Override
    protected Control defaultControl(String key) {
        return GRID.equals(key) ? new ReportList() : super.defaultControl(key);
    }

    /** The query: verifyQuery, beforeQuery, the rows (a JSON array), processRowData, packageData, afterCreateColumn. */
    public void query(String rowsJson) {
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(model.getDataEntity()));
        for (AbstractReportFormPlugin p : reportPlugins()) {
            if (!p.verifyQuery(param)) {
                log("query refused");
                return;
            }
        }
        queryParam = param;
        lastRows = rowsJson;
        reportPlugins().forEach(p -> p.beforeQuery(param));
        DynamicObjectType rowType = ((EntryProp) model.getDataEntityType().getProperty(GRID)).getItemType();
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        JSONArray given = rowsJson == null ? new JSONArray() : JSON.parseArray(rowsJson);
        for (int i = 0; i < given.size(); i++) {
            DynamicObject row = rows.addNew();
            given.getJSONObject(i).forEach(row::set);
        }
        reportPlugins().forEach(p -> p.processRowData(GRID, rows, param));
        List<String> merged = new ArrayList<>();
        reportPlugins().forEach(p -> p.setMergeColums(merged));
        ReportList grid = getControl(GRID);
        grid.setRows(rows);
        List<AbstractReportColumn> columns = new ArrayList<>();
        rowType.getProperties().forEach(c -> {
            if (!"id".equals(c.getName()) && !"seq".equals(c.getName())) {
                columns.add(new ReportColumn(c.getName()));
            }
        });
        List<List<String>> noLinks = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent e = new PackageDataEvent(grid, rows.get(i), i);
            reportPlugins().forEach(p -> p.packageData(e));
            noLinks.add(e.getNoLinkKey());
        }
        CreateColumnEvent ce = new CreateColumnEvent(grid, columns);
        reportPlugins().forEach(p -> p.afterCreateColumn(ce));
        StringJoiner hidden = new StringJoiner(",");
        columns.stream().map(c -> (ReportColumn) c).filter(ReportColumn::isHide).forEach(c -> hidden.add(c.getFieldKey()));
        log("rows " + rows.size() + (merged.isEmpty() ? "" : ", merged " + merged) + (hidden.length() == 0 ? "" : ", hidden " + hidden)
                + (grid.getEntryState().isSelectAllRows() ? ", all selected" : ""));
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner line = new StringJoiner(" ", "row " + i + ":", noLinks.get(i).isEmpty() ? "" : " (no links)");
            for (AbstractReportColumn c : columns) {
                ReportColumn col = (ReportColumn) c;
                String text = col.isHide() ? null : text(rows.get(i).get(col.getFieldKey()));
                if (text != null) {
                    line.add(col.getFieldKey() + "=" + text);
                }
            }
            log(line.toString());
        }
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.containsProperty("name") && d.get("name") != null ? d.getString("name") : String.valueOf(d.getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null || "".equals(v) ? null : v.toString();
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                out.add((AbstractReportFormPlugin) p);
            }
        }
        return out;
    }

    /** The host's refresh of a report runs its query again. */
    @Override
    public void refresh() {
        if (queryParam != null) {
            query(lastRows);
        }
    }
}
