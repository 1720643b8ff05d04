// Stand-in for the host platform: a DataSet that is a SQL query on the H2 database; iterating runs it.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class SqlDataSet implements DataSet {
    /** Quoted text, a long literal such as 0L, or a name (not a function's). */
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|\\b(\\d+)[lL]\\b|([A-Za-z_][\\w.]*)(\\s*\\()?");
    private static final Pattern ITEM = Pattern.compile("(?is)(.+?)\\s+(?:as\\s+)?([A-Za-z_][\\w.]*)");

    protected final String sql;
    protected final List<Object> params;
    private Iterator<Map<String, Object>> rows;
    private RowMeta rowMeta;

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

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            try (PreparedStatement ps = Db.prepare(sql, params)) {
                ResultSetMetaData md = ps.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1), DataType.of(md.getColumnType(i + 1)));
                }
                rowMeta = new RowMeta(fields);
            } catch (SQLException ex) {
                throw new IllegalStateException(ex.getMessage() + " in: " + sql, ex);
            }
        }
        return rowMeta;
    }

    /** An expression on this data set's columns as SQL: column labels quoted under the alias, 0L as 0. */
    String expr(String expr, String alias) {
        String[] names = getRowMeta().getFieldNames();
        Matcher m = TOKEN.matcher(expr);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String repl = m.group();
            if (m.group(1) != null) {
                repl = m.group(1);
            } else if (m.group(2) != null && m.group(3) == null) {
                for (String n : names) {
                    if (n.equalsIgnoreCase(m.group(2))) {
                        repl = alias + ".\"" + n + "\"";
                        break;
                    }
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A select item, "expr", "expr alias" or "expr as alias", as SQL with its label quoted. */
    String item(String item, String alias) {
        Matcher m = ITEM.matcher(item.trim());
        boolean named = m.matches();
        return expr(named ? m.group(1) : item, alias) + " AS \"" + (named ? m.group(2) : item.trim()) + "\"";
    }

    private DataSet from(String head, String tail) {
        return new SqlDataSet(head + " FROM (" + sql + ") t" + tail, params);
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(sql, params);
    }

    @Override
    public DataSet select(String... fields) {
        List<String> cols = new ArrayList<>();
        for (String f : fields) {
            cols.add(item(f, "t"));
        }
        return from("SELECT " + String.join(", ", cols), "");
    }

    @Override
    public DataSet filter(String expr) {
        return from("SELECT *", " WHERE " + expr(expr, "t"));
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return from("SELECT t.*, " + expr(expr, "t") + " AS \"" + alias + "\"", "");
    }

    @Override
    public DataSet union(DataSet other) {
        SqlDataSet o = (SqlDataSet) other;
        List<Object> all = new ArrayList<>(params);
        all.addAll(o.params);
        return new SqlDataSet("SELECT * FROM (" + sql + ") t UNION ALL SELECT * FROM (" + o.sql + ") t2", all);
    }

    @Override
    public DataSet distinct() {
        return from("SELECT DISTINCT *", "");
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            items.add(expr(parts[0], "t") + (parts.length > 1 ? " " + parts[1] : ""));
        }
        return from("SELECT *", " ORDER BY " + String.join(", ", items));
    }

    @Override
    public DataSet top(int n) {
        return from("SELECT *", " LIMIT " + n);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> keys = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (String f : fields == null ? new String[0] : fields) {
            keys.add(expr(f, "t"));
            cols.add(item(f, "t"));
        }
        return new GroupbyDataSet() {
            public GroupbyDataSet sum(String field) {
                cols.add("SUM(" + expr(field, "t") + ") AS \"" + field + "\"");
                return this;
            }

            public DataSet finish() {
                return from("SELECT " + String.join(", ", cols), keys.isEmpty() ? "" : " GROUP BY " + String.join(", ", keys));
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        SqlDataSet right = (SqlDataSet) other;
        List<String> on = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        return new JoinDataSet() {
            public JoinDataSet on(String leftField, String rightField) {
                on.add(expr(leftField, "a") + " = " + right.expr(rightField, "b"));
                return this;
            }

            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                for (String f : leftFields) {
                    cols.add(item(f, "a"));
                }
                for (String f : rightFields) {
                    cols.add(right.item(f, "b"));
                }
                return this;
            }

            public DataSet finish() {
                List<Object> all = new ArrayList<>(params);
                all.addAll(right.params);
                return new SqlDataSet("SELECT " + String.join(", ", cols) + " FROM (" + sql + ") a " + type.sql
                        + " (" + right.sql + ") b ON " + String.join(" AND ", on), all);
            }
        };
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
