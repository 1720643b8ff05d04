// Stand-in for the host platform: a query condition on an entity's fields, turned into SQL with parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    /** Raw SQL joined to the entity's table (joinSQL), with its parameters. */
    private String joinSql;
    private Object[] joinParams;
    private final List<Object[]> nests = new ArrayList<>();
    /** The value is an expression written into the SQL as it is, such as 1 = 0. */
    private boolean expressValue;

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public static QFilter joinSQL(String entityName, String sql, Object[] params) {
        QFilter f = new QFilter();
        f.joinSql = sql;
        f.joinParams = params;
        return f;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getJoinSql() {
        return joinSql;
    }

    public Object[] getJoinParams() {
        return joinParams;
    }

    public List<Object[]> getNests() {
        return nests;
    }

    /** The filters joined to this one; deep also gives theirs. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            list.add(new QFilterNest((String) n[0], f));
            if (deep) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        List<Object> ns = new ArrayList<>();
        for (Object[] n : nests) {
            ns.add(Arrays.asList(n[0], ((QFilter) n[1]).toJson()));
        }
        o.put("nests", ns);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter();
        f.property = o.getString("property");
        f.cp = o.getString("cp");
        f.value = o.get("value");
        for (Object n : o.getJSONArray("nests")) {
            List<?> pair = (List<?>) n;
            f.nests.add(new Object[]{pair.get(0), fromJson((JSONObject) pair.get(1))});
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (joinSql != null) {
            sb.append(joinSql).append(' ').append(Arrays.toString(joinParams));
        } else {
            Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
            sb.append(property).append(' ').append(cp).append(v == null && cp.startsWith("is") ? "" : " " + v);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
