// Stand-in for the host platform: a DataSet that is a SQL query on the H2 database; iterating runs it.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class SqlDataSet implements DataSet {
    protected final String sql;
    protected final List<Object> params;
    private Iterator<Map<String, Object>> rows;

    public SqlDataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = new ArrayList<>(params);
    }

    private Iterator<Map<String, Object>> rows() {
        if (rows == null) {
            rows = Db.rows(sql, params).iterator();
        }
        return rows;
    }

    @Override
    public boolean hasNext() {
        return rows().hasNext();
    }

    @Override
    public Row next() {
        return new MapRow(rows().next());
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new MapRow(it.next());
            }
        };
    }

    @Override
    public void close() {
        rows = null;
    }

    /** A row by column label, found without regard to case. */
    public static class MapRow implements Row {
        private final Map<String, Object> values;

        public MapRow(Map<String, Object> values) {
            this.values = values;
        }

        public Object get(String field) {
            if (values.containsKey(field)) {
                return values.get(field);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
        }

        public Object get(int index) {
            return new ArrayList<>(values.values()).get(index);
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : DynamicObject.toLong(v);
        }

        public Long getLong(int index) {
            Object v = get(index);
            return v == null ? null : DynamicObject.toLong(v);
        }

        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (int) DynamicObject.toLong(v);
        }

        public BigDecimal getBigDecimal(String field) {
            return DynamicObject.toDecimal(get(field));
        }

        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : DynamicObject.toBool(v);
        }

        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
