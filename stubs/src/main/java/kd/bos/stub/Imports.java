// Stand-in for the host platform: the import of rows into a bill: its plug-ins' beforeImportData, then the save of each row they pass.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Imports {
    private Imports() {
    }

    /** import ENTITYID ROWS.json: ROWS.json is a list of rows; base data is a map such as {"number": "A"}. */
    public static void register() {
        Runner.ACTIONS.put("import", rest -> {
            String[] a = rest.trim().split("\\s+");
            String text = new String(Files.readAllBytes(Paths.get(a[1])), StandardCharsets.UTF_8);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : JSON.parseObject(text, JSONArray.class, Feature.OrderedField)) {
                rows.add(JSON.parseObject(JSON.toJSONString(row), Map.class, Feature.OrderedField));
            }
            importRows(a[0], rows).forEach(line -> Runner.out.println("  " + line));
        });
    }

    /** Imports the rows into the entity; one line a row: the id it was saved under, or why it was refused. */
    public static List<String> importRows(String entityId, List<Map<String, Object>> rows) {
        List<AbstractBillPlugIn> handlers = new ArrayList<>();
        JSONArray classes = EntityMeta.get(entityId).json.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                Object p = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                if (p instanceof AbstractBillPlugIn) {
                    handlers.add((AbstractBillPlugIn) p);
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + classes.getString(i), ex);
            }
        }
        List<String> out = new ArrayList<>();
        for (int n = 0; n < rows.size(); n++) {
            String head = "row " + (n + 1) + ": ";
            try {
                BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(rows.get(n));
                handlers.forEach(h -> h.beforeImportData(e));
                DynamicObject o = toObject(entityId, e.getSourceData());
                OperationResult r = OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[] {o},
                        OperateOption.create());
                StringBuilder line = new StringBuilder(head).append(r.isSuccess() ? "saved, id " + o.getPkValue() : "refused");
                for (OperateErrorInfo info : r.getAllErrorInfo()) {
                    line.append(": ").append(info.getMessage());
                }
                out.add(line.toString());
            } catch (RuntimeException ex) {
                out.add(head + "refused: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            }
        }
        return out;
    }

    /** The row as an object: base data by its id, else by the property importprop names (number by default). */
    private static DynamicObject toObject(String entityId, Map<String, Object> row) {
        EntityMeta meta = EntityMeta.get(entityId);
        DynamicObject o = new DynamicObject(Types.of(entityId));
        if (meta.fields.containsKey("billstatus")) {
            o.set("billstatus", "A"); // a new bill's status, as the host creates it
        }
        for (Map.Entry<String, Object> v : row.entrySet()) {
            String type = "id".equals(v.getKey()) ? "long" : meta.fields.get(v.getKey());
            Object value = v.getValue();
            if (type == null || EntityMeta.isMulti(type) || value instanceof Map && !meta.isBaseRef(type)) {
                continue;
            }
            if (value instanceof Map && meta.isBaseRef(type)) {
                Map<?, ?> ref = (Map<?, ?>) value;
                Object prop = ref.get("importprop") == null ? "number" : ref.get("importprop");
                value = ref.get("id");
                if (value == null && ref.get(prop) != null) {
                    List<Object> ids = Store.ids(type, new QFilter(prop.toString(), "=", ref.get(prop)).toArray(), null, 1);
                    if (ids.isEmpty()) {
                        throw new IllegalArgumentException(v.getKey() + ": no " + type + " with " + prop + " " + ref.get(prop));
                    }
                    value = ids.get(0);
                }
            }
            o.set(v.getKey(), value);
        }
        return o;
    }
}
