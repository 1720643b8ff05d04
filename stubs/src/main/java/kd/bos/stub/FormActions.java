// Stand-in for the host platform: the runner's actions on forms and lists (open, list, bill, set, select, click, op, f7, link, answer, return, close, print).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class FormActions {
    private FormActions() {
    }

    public static void register() {
        put("open", rest -> {
            String[] a = rest.trim().split("\\s+", 2);
            FormShowParameter p = new FormShowParameter();
            p.setFormId(a[0]);
            show(p, a);
        });
        put("list", rest -> {
            String[] a = rest.trim().split("\\s+", 2);
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(a[0]);
            show(p, a);
        });
        put("bill", rest -> {
            String[] a = rest.trim().split("\\s+", 3);
            BillShowParameter p = new BillShowParameter();
            p.setFormId(a[0]);
            p.setPkId(Long.valueOf(a[1]));
            show(p, new String[]{a[0], a.length > 2 ? a[2] : null});
        });
        put("set", FormActions::set);
        put("addrow", rest -> Forms.top().getModel().createNewEntryRow(rest.trim()));
        put("select", rest -> {
            String[] a = rest.trim().split("\\s+");
            if (!(Forms.top() instanceof ListView)) {
                int[] rows = Arrays.stream(a).skip(1).mapToInt(Integer::parseInt).toArray();
                ((kd.bos.form.control.EntryGrid) Forms.top().getControl(a[0])).select(rows);
                Forms.top().getModel().setEntryCurrentRowIndex(a[0], rows.length == 0 ? -1 : rows[0]);
                return;
            }
            list().select(new ArrayList<>(Arrays.asList(a).subList(1, a.length)));
        });
        put("click", rest -> click(rest.trim()));
        put("op", rest -> {
            OperationResult r = Forms.top().invokeOperation(rest.trim());
            Runner.out.println(r == null ? "operation cancelled" : r.isSuccess() ? "operation done" : "operation failed");
        });
        put("f7", rest -> f7(rest.trim()));
        put("link", rest -> {
            String[] a = rest.trim().split("\\s+");
            if (Forms.top() instanceof ListView) {
                list().link(a[1], a[2]);
            } else {
                ((kd.bos.form.control.EntryGrid) Forms.top().getControl(a[0])).hyperLinkClick(a[2], Integer.parseInt(a[1]));
            }
        });
        put("page", rest -> {
            String[] a = rest.trim().split("\\s+");
            kd.bos.form.control.EntryGrid grid = Forms.top().getControl(a[0]);
            if (a.length > 2) {
                grid.setPageRows(Integer.parseInt(a[2]));
            }
            if (a.length < 3 || !"1".equals(a[1])) {
                grid.setPageIndex(Integer.parseInt(a[1]));
            }
        });
        put("answer", rest -> Forms.top().answer("yes".equalsIgnoreCase(rest.trim())));
        put("return", rest -> {
            FormView top = Forms.top();
            top.returnDataToParent(rest.isBlank() && top instanceof ListView ? ((ListView) top).getSelectedRows()
                    : JSON.parseObject(rest.trim(), Map.class));
            top.close();
        });
        put("close", rest -> Forms.top().close());
        Runner.Action stored = Runner.ACTIONS.get("print");
        put("print", rest -> {
            if (rest.isBlank() || stored == null) {
                print(Forms.top());
            } else {
                stored.run(rest);
            }
        });
        ReportActions.register();
    }

    /** Registers an action that prints, after it runs, what the user saw meanwhile. */
    static void put(String name, Runner.Action action) {
        Runner.ACTIONS.put(name, rest -> {
            try {
                action.run(rest);
            } finally {
                Forms.LOG.forEach(line -> Runner.out.println("  " + line));
                Forms.LOG.clear();
            }
        });
    }

    private static void show(FormShowParameter p, String[] a) {
        if (a.length > 1 && a[1] != null) {
            p.setCustomParams(JSON.parseObject(a[1]));
        }
        Forms.show(p, null);
    }

    private static ListView list() {
        FormView top = Forms.top();
        if (!(top instanceof ListView)) {
            throw new IllegalStateException(top.getFormId() + " is not a list");
        }
        return (ListView) top;
    }

    /** A value as typed: a number, text, [1,2] or null. */
    static Object value(String text) {
        String t = text.trim();
        if ("null".equals(t)) {
            return null;
        }
        if (t.startsWith("[")) {
            return JSON.parseArray(t).stream().map(v -> v instanceof Integer ? Long.valueOf((Integer) v) : v)
                    .collect(Collectors.toList());
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(t);
        }
        return t;
    }

    /** set FIELD VALUE, or set ENTRY ROW FIELD VALUE; on a list, a filter panel value. */
    private static void set(String rest) {
        FormView top = Forms.top();
        String[] a = rest.trim().split("\\s+", 2);
        if (top instanceof ListView) {
            Object v = value(a[1]);
            ((ListView) top).setFilterValue(a[0], v instanceof List ? (List<Object>) v : new ArrayList<>(List.of(v)));
            return;
        }
        IDataModel model = top.getModel();
        if (EntityMeta.get(top.getEntityId()).entries.containsKey(a[0])) {
            String[] e = rest.trim().split("\\s+", 4);
            model.setValue(e[2], value(e[3]), Integer.parseInt(e[1]));
        } else {
            model.setValue(a[0], value(a[1]));
        }
    }

    /** click KEY: the control's click listeners, the toolbars' item listeners, the search of a list, the bound operation. */
    private static void click(String key) {
        FormView top = Forms.top();
        if (top instanceof ListView && "search".equals(key)) {
            ((ListView) top).search();
            return;
        }
        JSONObject buttons = EntityMeta.get(top.getEntityId()).json.getJSONObject("buttons");
        String opKey = buttons == null ? null : buttons.getString(key);
        Control control = top.getControl(key);
        control.click();
        for (Control c : new ArrayList<>(top.getControls().values())) {
            if (c instanceof Toolbar && ((Toolbar) c).hasItemClickListeners()) {
                ((Toolbar) c).itemClick(key, opKey);
            }
        }
        if (opKey != null) {
            top.invokeOperation(opKey);
        }
    }

    /** f7 FIELD: the picker's filter and the ids it offers. */
    private static void f7(String field) {
        FormView top = Forms.top();
        List<QFilter> filters;
        String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        String entity = EntityMeta.refOf(EntityMeta.get(top.getEntityId()).fieldType(head));
        ListShowParameter p = new ListShowParameter();
        if (top instanceof ListView) {
            filters = ((ListView) top).filterF7(field);
        } else {
            p.setBillFormId(entity);
            BasedataEdit edit = top.getControl(field);
            String entry = ((kd.bos.entity.datamodel.AbstractFormDataModel) top.getModel()).entryOf(field);
            int row = entry == null ? -1 : top.getModel().getEntryCurrentRowIndex(entry);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, field, row, p);
            edit.fireBeforeF7Select(e);
            if (e.isCancel()) {
                Runner.out.println("picker cancelled");
                return;
            }
            filters = new ArrayList<>(e.getCustomQFilters());
            filters.addAll(p.getListFilterParameter().getQFilters());
        }
        Runner.out.println("filter: " + filters);
        Runner.out.println("ids: " + Store.ids(entity, filters.toArray(new QFilter[0]), "id", -1));
        if (p.getCloseCallBack() != null) {
            // the plug-in takes the picked rows itself: the picker stays open for select and return
            p.setListFilterParameter(new kd.bos.list.ListFilterParameter(filters));
            top.showForm(p);
        }
    }

    static String text(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(o -> o instanceof DynamicObject && ((DynamicObject) o)
                    .containsProperty("fbasedataid") ? text(((DynamicObject) o).get("fbasedataid")) : text(o))
                    .collect(Collectors.toList()).toString();
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format(v);
        }
        return String.valueOf(v);
    }

    private static void print(String label, Map<String, Boolean> states) {
        List<String> keys = states.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).sorted()
                .collect(Collectors.toList());
        if (!keys.isEmpty()) {
            Runner.out.println("  " + label + " " + keys);
        }
    }

    /** print: the top form's header, entries, selection and messages; on a list its panel, rows and selection. */
    static void print(FormView view) {
        Runner.out.println("  form " + view.getFormId() + (view.getTitle() == null ? "" : " \"" + view.getTitle() + "\""));
        EntityMeta meta = EntityMeta.get(view.getEntityId());
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (FilterColumn c : list.getColumns()) {
                Runner.out.println("  filter " + c.getFieldName() + " default=" + c.getDefaultValue()
                        + (c instanceof CommonFilterColumn && !((CommonFilterColumn) c).getComboItems().isEmpty()
                        ? " items=" + ((CommonFilterColumn) c).getComboItems() : ""));
            }
            for (DynamicObject row : list.rows) {
                Runner.out.println("  row " + row.values().entrySet().stream().map(e -> e.getKey() + "=" + text(e.getValue()))
                        .collect(Collectors.joining(" ")) + (list.noLink.get(row.get("id")).isEmpty() ? ""
                        : " nolink=" + list.noLink.get(row.get("id"))));
            }
            Runner.out.println("  selected " + Arrays.toString(list.getSelectedRows().getPrimaryKeyValues()));
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            Runner.out.println("  " + meta.fields.keySet().stream().map(f -> f + "=" + text(data.get(f)))
                    .collect(Collectors.joining(" ")));
            for (String entry : meta.entries.keySet()) {
                int i = data.getDataEntityState().getEntryStartRowIndex(entry);
                List<List<String>> noLinks = view.getControls().get(entry) instanceof kd.bos.form.control.EntryGrid
                        ? ((kd.bos.form.control.EntryGrid) view.getControls().get(entry)).getNoLinks() : new ArrayList<>();
                int start = i;
                for (DynamicObject row : data.getDynamicObjectCollection(entry)) {
                    int n = i++;
                    List<String> noLink = n - start < noLinks.size() ? noLinks.get(n - start) : new ArrayList<>();
                    Runner.out.println("  " + entry + "[" + n + "] " + meta.entries.get(entry).fields.keySet().stream()
                            .map(f -> f + "=" + text(row.get(f))).collect(Collectors.joining(" "))
                            + (noLink.isEmpty() ? "" : " nolink=" + noLink));
                }
                if (view.getControls().get(entry) instanceof kd.bos.form.control.EntryGrid) {
                    Runner.out.println("  selected " + entry + " " + Arrays.toString(
                            ((kd.bos.form.control.EntryGrid) view.getControls().get(entry)).getSelectRows()));
                }
            }
            print("hidden", view.visible);
            print("locked", view.enabled);
        }
        view.messages.forEach(m -> Runner.out.println("  | " + m));
    }
}
