// Stand-in for the host platform: an open list of an entity, with its filter panel, rows and selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.Forms;
import kd.bos.stub.Store;

/**
 * Unlike the platform's list, which renders in a browser and loads its rows page by page, this
 * stub keeps the shown rows, the selection and the cells without a link in fields on the view, and
 * select, link, setFilterValue, search and filterF7 stand in for what the user does.
 */
public class ListView extends FormView implements IListView {
    public static final String GRID = "billlistap";
    private final List<FilterColumn> columns = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private List<QFilter> searchFilters = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    /** The rows shown, and per row id the cells shown without a link. */
    public final List<DynamicObject> rows = new ArrayList<>();
    public final Map<Object, List<String>> noLink = new LinkedHashMap<>();

    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent, param.getBillFormId());
    }

    /** The model of a list: which entity it shows. */
    public static class ListModel {
        private final String entityId;

        ListModel(String entityId) {
            this.entityId = entityId;
        }

        public String getEntityId() {
            return entityId;
        }
    }

    /**
     * The platform's list model also queries and pages the list's data; this stub's model only
     * names the entity, and a new one is made on each call.
     */
    public ListModel getListModel() {
        return new ListModel(getBillFormId());
    }

    @Override
    protected List<String> pluginClasses() {
        JSONArray a = meta.json.getJSONArray("listplugins");
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    @Override
    public void open() {
        JSONArray cols = meta.json.getJSONArray("filtercolumns");
        if (cols != null) {
            cols.toJavaList(String.class).forEach(c -> columns.add(new CommonFilterColumn(c)));
        }
        super.open();
        for (FilterColumn c : columns) {
            String head = c.getFieldName().split("\\.")[0];
            if (meta.isBaseRef(meta.fields.get(head))) {
                // the choices of a base data column: the ids its filters leave
                SetFilterEvent s = new SetFilterEvent(this, c.getFieldName(), new ArrayList<>());
                each(p -> p.filterColumnSetFilter(s));
                List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
                for (Object id : Store.ids(meta.fields.get(head), s.getCustomQFilters().toArray(new QFilter[0]), "id", -1)) {
                    items.add(new kd.bos.form.field.ComboItem(null, String.valueOf(id)));
                }
                ((CommonFilterColumn) c).setComboItems(items);
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(columns);
        each(p -> p.filterContainerInit(init));
        for (FilterColumn c : columns) {
            if (c.getDefaultValue() != null && !String.valueOf(c.getDefaultValue()).isEmpty()) {
                setFilterValue(c.getFieldName(), new ArrayList<>(List.of(c.getDefaultValue())));
            }
        }
        refresh();
    }

    private void each(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }

    @Override
    protected kd.bos.form.control.Control defaultControl(String key) {
        return GRID.equals(key) ? new BillList() : super.defaultControl(key);
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) param).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    @Override
    protected ListSelectedRowCollection selection() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The user sets a filter panel value: ids for base data, "from..to" for a date. */
    public void setFilterValue(String field, List<Object> values) {
        controlFilters.setFilter(field, values);
    }

    /** The user clicks search: the panel's values become filters, the plug-ins hear it, the list reloads. */
    public void search() {
        List<QFilter> filters = new ArrayList<>();
        controlFilters.getFilters().forEach((column, values) -> {
            int dot = column.indexOf('.');
            // a column on a base data field chooses its ids
            String field = dot > 0 && meta.isBaseRef(meta.fields.get(column.substring(0, dot)))
                    ? column.substring(0, dot) + ".id" : column;
            if (values.size() == 1 && String.valueOf(values.get(0)).contains("..")) {
                String[] range = String.valueOf(values.get(0)).split("\\.\\.");
                Date from = DynamicObject.toDate(range[0]);
                filters.add(new QFilter(field, ">=", from).and(new QFilter(field, "<=", DynamicObject.toDate(range[1]))));
            } else if (!values.isEmpty()) {
                filters.add(new QFilter(field, "in", values));
            }
        });
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new kd.bos.list.ListFilterParameter(filters), new ArrayList<>());
        each(p -> p.filterContainerSearchClick(args));
        searchFilters = new ArrayList<>(filters);
        refresh();
    }

    /** The user opens the picker of a filter panel column: the filters the plug-ins add and the ids it offers. */
    public List<QFilter> filterF7(String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field);
        each(p -> p.filterContainerBeforeF7Select(e));
        return e.getCustomQFilters();
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters());
        filters.addAll(searchFilters);
        SetFilterEvent e = new SetFilterEvent(this, null, filters);
        each(p -> p.setFilter(e));
        List<String> fields = new ArrayList<>();
        fields.add("id");
        JSONArray shown = meta.json.getJSONArray("listfields");
        meta.fields.forEach((name, type) -> {
            if (!EntityMeta.isMulti(type) && (shown == null || shown.contains(name))) {
                fields.add(name);
            }
        });
        rows.clear();
        noLink.clear();
        rows.addAll(Store.query(getBillFormId(), String.join(",", fields), e.getQFilters().toArray(new QFilter[0]), "id", -1));
        List<Object> ids = rows.stream().map(r -> r.get("id")).collect(Collectors.toList());
        selection.removeIf(r -> !ids.contains(r.getPrimaryKeyValue()));
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent pe = new PackageDataEvent(getControl(GRID), rows.get(i), i);
            each(p -> p.packageData(pe));
            noLink.put(ids.get(i), pe.getNoLinkKey());
        }
    }

    /** The user selects rows by id. */
    public void select(List<Object> ids) {
        selection.clear();
        for (Object id : ids) {
            int row = indexOf(id);
            if (row < 0) {
                throw new IllegalArgumentException("no row " + id + " in the list");
            }
            ListSelectedRow selected = new ListSelectedRow(rows.get(row).get("id"), row);
            if (rows.get(row).containsProperty("number")) {
                selected.setNumber(rows.get(row).getString("number"));
            }
            selection.add(selected);
        }
    }

    private int indexOf(Object id) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).get("id")).equals(String.valueOf(id))) {
                return i;
            }
        }
        return -1;
    }

    /** The user clicks the cell field of the row with that id. */
    public void link(Object id, String field) {
        int row = indexOf(id);
        Object pk = rows.get(row).get("id");
        if (noLink.get(pk).contains(field)) {
            log("no link on " + field + " of " + pk);
            return;
        }
        BillList grid = getControl(GRID);
        grid.setCurrentSelectedRowInfo(new ListSelectedRow(pk, row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(grid, field, row));
        each(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            showForm(bill);
        }
    }

    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey) || "close".equals(operateKey)) {
            return super.execute(operateKey, option);
        }
        Object[] pks = selection.getPrimaryKeyValues();
        return Forms.operate(operateKey, getBillFormId(), Store.load(getBillFormId(),
                new QFilter[]{new QFilter("id", "in", pks)}, "id", -1), option);
    }

}
