// Stand-in for the host platform: an open form; its state is in memory and what the user would see is recorded.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.Forms;
import kd.bos.stub.Store;
import kd.bos.stub.Types;

/**
 * Unlike the platform's form view, which renders in a browser, this stub has no client: tips,
 * messages, confirms and operation results become text lines in messages and a shared log,
 * visibility and enable states go into the visible and enabled maps, and answer stands in for the
 * user's reply to a confirm.
 */
public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final EntityMeta meta;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    /** What the user would see on this form, in order. */
    public final List<String> messages = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    private String title;
    private Object returnData;
    private ConfirmCallBackListener confirm;

    public FormView(FormShowParameter param, FormView parent, String entityId) {
        this.param = param;
        this.parent = parent;
        this.meta = EntityMeta.get(entityId);
        this.model = new AbstractFormDataModel(Types.of(entityId), e -> fire(p -> p.propertyChanged(e))) {
            @Override
            protected void afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e) {
                fire(p -> p.afterAddRow(e));
            }
        };
    }

    /** Creates the plug-ins and fires the opening events in the host's order. */
    public void open() {
        for (String cls : pluginClasses()) {
            try {
                addPlugin(Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("plug-in " + cls, ex);
            }
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null) {
            model.setDataEntity(Store.loadOne(getEntityId(), pk));
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected List<String> pluginClasses() {
        JSONArray a = meta.json.getJSONArray("plugins");
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    /** Calls an event on every plug-in, also on those added while it runs. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (int i = 0; i < plugins.size(); i++) {
            event.accept(plugins.get(i));
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void log(String line) {
        messages.add(line);
        Forms.LOG.add("[" + getFormId() + "] " + line);
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, defaultControl(key));
            fire(p -> p.onGetControl(args));
            c = args.getControl();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The control's class: named in the metadata's "controls", else by the field's type or the key. */
    protected Control defaultControl(String key) {
        JSONObject named = meta.json.getJSONObject("controls");
        String kind = named == null ? null : named.getString(key);
        if (kind == null) {
            String type = meta.fieldType(key);
            kind = meta.isBaseRef(type) || EntityMeta.isMulti(type) ? "BasedataEdit" : "decimal".equals(type) ? "AmountEdit"
                    : meta.entries.containsKey(key) ? "EntryGrid"
                    : key.startsWith("toolbar") || key.startsWith("tbmain") ? "Toolbar" : "Control";
        }
        switch (kind) {
            case "Toolbar": return new Toolbar();
            case "Button": return new Button();
            case "BillList": return new BillList();
            case "BasedataEdit": return new BasedataEdit();
            case "MulBasedataEdit": return new MulBasedataEdit();
            case "OrgEdit": return new kd.bos.form.field.OrgEdit();
            case "ComboEdit": return new kd.bos.form.field.ComboEdit();
            case "TextEdit": return new kd.bos.form.field.TextEdit();
            case "EntryGrid": return new kd.bos.form.control.EntryGrid();
            case "AmountEdit": return new kd.bos.form.field.AmountEdit();
            default: return new Control();
        }
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    /**
     * The platform writes the show parameter back to the page's cache so later requests see
     * changed custom parameters; this stub does nothing, as param stays the same object for the
     * whole life of the view.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public IPageCache getPageCache() {
        // The platform's page cache lives on the server and is shared by the page's requests; here
        // it is a plain map on the view, so every wrapper returned reads and writes the same
        // entries, which go away with the view.
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.OPEN.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        log("shows " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType()
                + (parameter instanceof BillShowParameter ? " pk=" + ((BillShowParameter) parameter).getPkId() : "")
                + " " + JSONObject.toJSONString(parameter.getCustomParams()));
        Forms.show(parameter, this);
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            this.enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            this.enabled.put(k + "[" + row + "]", enable);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.toString();
    }

    public String getTitle() {
        return title;
    }

    /**
     * The platform resends the form to the client; with no client this stub does nothing.
     */
    @Override
    public void updateView() {
    }

    /** Sends a control anew to the client: an entry grid packs and shows its rows again, with none selected. */
    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof kd.bos.form.control.EntryGrid grid) {
            grid.selectRows(new int[0], -1);
            grid.packageRows();
        }
    }

    /**
     * Resending one row of a control is ignored here, unlike on the platform, which updates that
     * row on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        log("message: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The platform shows a dialog and calls back when the user clicks; this stub only keeps
        // the listener, replacing any earlier one, until answer is called.
        confirm = listener;
        log("confirm: " + msg);
    }

    /** The user answers the last confirm. */
    public void answer(boolean yes) {
        ConfirmCallBackListener l = confirm;
        confirm = null;
        if (l == null) {
            throw new IllegalStateException("no confirm to answer");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        fire(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder sb = new StringBuilder("result: " + (result.isSuccess() ? "success" : "failed"));
        if (result.getMessage() != null) {
            sb.append(" ").append(result.getMessage());
        }
        if (result.getBillCount() > 0) {
            sb.append(" (").append(result.getSuccessPkIds().size()).append(" of ").append(result.getBillCount()).append(" done)");
        }
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            sb.append("; ").append(e.getPkValue() == null ? e.getTitle() : e.getPkValue()).append(": ").append(e.getMessage());
        }
        log(sb.toString());
    }

    /** The selection an operation works on: none on a form. */
    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey, this, selection());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(operateKey, op.getOption());
        if (!result.isSuccess()) {
            showOperationResult(result);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result)));
        return result;
    }

    /** The operation's own work: the host's refresh and close, else the entity's operation. */
    protected OperationResult execute(String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("close".equals(operateKey)) {
            close();
        } else if ("refresh".equals(operateKey)) {
            refresh();
        } else if ("newentry".equals(operateKey) || "deleteentry".equals(operateKey)) {
            String entry = meta.entries.keySet().iterator().next();
            if ("newentry".equals(operateKey)) {
                model.createNewEntryRow(entry);
            } else {
                int[] rows = ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows().clone();
                java.util.Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entry, rows[i]);
                }
                ((kd.bos.form.control.EntryGrid) getControl(entry)).selectRows();
                model.setEntryCurrentRowIndex(entry, model.getEntryRowCount(entry) - 1);
            }
        } else {
            result = Forms.operate(operateKey, getEntityId(), new DynamicObject[]{model.getDataEntity()}, option);
        }
        return result;
    }

    public void refresh() {
    }

    @Override
    public void addPlugin(Object plugin) {
        AbstractFormPlugin p = (AbstractFormPlugin) plugin;
        p.setView(this);
        plugins.add(p);
    }

    /**
     * The platform registers these keys with the client so their events are routed; this stub
     * ignores them, and controls are made on demand by getControl.
     */
    @Override
    public void addCustomControls(String... keys) {
    }

    /**
     * The platform sends the changed metadata to the client; this stub ignores it.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // The platform offers several view services; this stub serves only the client view proxy,
        // and any other type gives null.
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.form.IClientViewProxy() {
                @Override
                public Map<String, Object> getControlMetaState(String key) {
                    Map<String, Object> state = new HashMap<>();
                    if (getControl(key) instanceof kd.bos.form.field.ComboEdit) {
                        List<List<Object>> items = new ArrayList<>();
                        ((kd.bos.form.field.ComboEdit) getControl(key)).getComboItems()
                                .forEach(i -> items.add(List.of(i.getValue(), String.valueOf(i.getCaption()))));
                        state.put("st", items);
                    }
                    return state;
                }

                @Override
                public void addAction(String actionName, Object param) {
                    log("client action " + actionName + " " + JSON.toJSONString(param));
                }
            };
        }
        return null;
    }
}
