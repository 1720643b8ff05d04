// Stand-in for the host platform: stores seed data, {"entity":[{"id":1,"field":value,"entry":[{...}]}]}.
package kd.bos.stub;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Seed {
    private Seed() {
    }

    /** Stores every object of the seed text; base data is given by id. */
    public static void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object item : (JSONArray) e.getValue()) {
                DynamicObject o = new DynamicObject(Types.of(e.getKey()));
                fill(o, (JSONObject) item);
                Store.save(o);
            }
        }
    }

    private static void fill(DynamicObject o, JSONObject values) {
        EntityMeta meta = o.getDataEntityType().getMeta();
        for (Map.Entry<String, Object> v : values.entrySet()) {
            if (meta.entries.containsKey(v.getKey())) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(v.getKey());
                for (Object row : (JSONArray) v.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                o.set(v.getKey(), v.getValue());
            }
        }
    }
}
