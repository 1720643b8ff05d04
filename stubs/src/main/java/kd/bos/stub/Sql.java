// Stand-in for the host platform: turns an entity query (field paths, QFilters, order) into SQL with parameters.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public class Sql {
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][\\w.]*");
    private static final Pattern IDENT = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][\\w.]*)(\\s*\\()?");

    public final EntityMeta meta;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final List<Object> joinParams = new ArrayList<>();
    private final List<Object> whereParams = new ArrayList<>();
    /** The labels of the selected columns, in order. */
    public final List<String> labels = new ArrayList<>();

    public Sql(String entityId) {
        this.meta = EntityMeta.get(entityId);
    }

    /** The SQL column of a field path such as id, org, org.number, entryentity.amount or orgs.fbasedataid.id. */
    public String column(String path) {
        return resolve(meta, meta.id, path.trim(), "");
    }

    private String resolve(EntityMeta m, String alias, String path, String prefix) {
        int dot = path.indexOf('.');
        String seg = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        String key = m.parent == null ? "fid" : "fentryid";
        if ("id".equals(seg) && rest == null) {
            return alias + "." + key;
        }
        EntityMeta entry = m.entries.get(seg);
        if (entry != null) {
            String x = join(prefix + seg, "LEFT JOIN " + entry.table + " %s ON %s.fid = " + alias + ".fid");
            return rest == null ? x + ".fentryid" : resolve(entry, x, rest, prefix + seg + ".");
        }
        String type = m.fields.get(seg);
        if (type == null && seg.endsWith("_id") && m.isBaseRef(m.fields.get(seg.substring(0, seg.length() - 3)))) {
            return alias + "." + m.column(seg.substring(0, seg.length() - 3));
        }
        if (type == null) {
            if ("seq".equals(seg) && m.parent != null) {
                return alias + ".fseq";
            }
            for (EntityMeta e : m.entries.values()) {
                if (e.fields.containsKey(seg)) {
                    return resolve(m, alias, e.id + "." + path, prefix);
                }
            }
            throw new IllegalArgumentException("no field " + seg + " in " + m.id);
        }
        if (EntityMeta.isMulti(type)) {
            String x = join(prefix + seg, "LEFT JOIN " + m.multiTable(seg) + " %s ON %s.fid = " + alias + "." + key);
            if (rest != null && rest.startsWith("fbasedataid")) {
                rest = rest.length() > 11 && rest.charAt(11) == '.' ? rest.substring(12) : null;
            }
            if (rest == null || "id".equals(rest)) {
                return x + ".fbasedataid";
            }
            EntityMeta target = EntityMeta.get(EntityMeta.refOf(type));
            String t = join(prefix + seg + ".fbasedataid", "LEFT JOIN " + target.table + " %s ON %s.fid = " + x + ".fbasedataid");
            return resolve(target, t, rest, prefix + seg + ".fbasedataid.");
        }
        if (m.isBaseRef(type)) {
            String col = alias + "." + m.column(seg);
            if (rest == null || "id".equals(rest)) {
                return col;
            }
            EntityMeta target = EntityMeta.get(type);
            String t = join(prefix + seg, "LEFT JOIN " + target.table + " %s ON %s.fid = " + col);
            return resolve(target, t, rest, prefix + seg + ".");
        }
        if (rest != null) {
            throw new IllegalArgumentException("field " + seg + " of " + m.id + " has no " + rest);
        }
        return alias + "." + m.column(seg);
    }

    private String join(String path, String template) {
        String a = joinAliases.get(path);
        if (a == null) {
            a = "j" + (joinAliases.size() + 1);
            joinAliases.put(path, a);
            joins.append(' ').append(String.format(template, a, a));
        }
        return a;
    }

    /** An expression with field paths in it: each path that names a field becomes its column. */
    public String expression(String expr) {
        String e = expr.trim();
        if (PATH.matcher(e).matches()) {
            return column(e);
        }
        Matcher mt = IDENT.matcher(e);
        StringBuilder sb = new StringBuilder();
        while (mt.find()) {
            String repl = mt.group();
            if (mt.group(1) != null && mt.group(2) == null) {
                try {
                    repl = column(mt.group(1));
                } catch (IllegalArgumentException ex) {
                    repl = mt.group();
                }
            }
            mt.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        mt.appendTail(sb);
        return sb.toString();
    }

    /** Splits a list at the commas outside parentheses and quotes. */
    public static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /** The select list: each item "path", "expr as alias" or "expr alias". */
    public String selectList(String fields) {
        List<String> cols = new ArrayList<>();
        for (String item : split(fields)) {
            String expr = item;
            String label = item;
            Matcher m = Pattern.compile("(?is)(.+?)\\s+(?:as\\s+)?([A-Za-z_][\\w.]*)").matcher(item);
            if (m.matches() && !item.trim().toLowerCase().endsWith(" desc") && !item.trim().toLowerCase().endsWith(" asc")) {
                expr = m.group(1);
                label = m.group(2);
            }
            labels.add(label);
            cols.add(expression(expr) + " AS \"" + label + "\"");
        }
        return String.join(", ", cols);
    }

    public String where(QFilter[] filters) {
        List<String> conds = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conds.add(condition(f));
                }
            }
        }
        return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
    }

    public String condition(QFilter f) {
        String c;
        if (f.getJoinSql() != null) {
            joins.append(' ').append(f.getJoinSql());
            if (f.getJoinParams() != null) {
                joinParams.addAll(Arrays.asList(f.getJoinParams()));
            }
            c = "1=1";
        } else if (f.isExpressValue()) {
            c = f.getProperty() + " " + f.getCP() + " " + f.getValue();
        } else {
            c = compare(expression(f.getProperty()), f.getCP(), f.getValue());
        }
        for (Object[] n : f.getNests()) {
            c = "(" + c + " " + n[0] + " " + condition((QFilter) n[1]) + ")";
        }
        return c;
    }

    private String compare(String col, String cp, Object value) {
        switch (cp) {
            case "in":
            case "not in": {
                List<Object> vals = values(value);
                if (vals.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                whereParams.addAll(vals);
                return col + " " + cp.toUpperCase() + " (" + String.join(",", java.util.Collections.nCopies(vals.size(), "?")) + ")";
            }
            case "is null":
            case "is not null":
                return col + " " + cp.toUpperCase();
            case "=":
                if (value == null) {
                    return col + " IS NULL";
                }
                break;
            case "!=":
            case "<>":
                if (value == null) {
                    return col + " IS NOT NULL";
                }
                whereParams.add(value);
                return "(" + col + " <> ? OR " + col + " IS NULL)";
            case "ftlike":
                whereParams.add("%" + value + "%");
                return col + " LIKE ?";
            default:
                break;
        }
        whereParams.add(value);
        return col + " " + cp.toUpperCase() + " ?";
    }

    private static List<Object> values(Object value) {
        List<Object> vals = new ArrayList<>();
        if (value instanceof Collection) {
            vals.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            vals.addAll(Arrays.asList((Object[]) value));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                vals.add(java.lang.reflect.Array.get(value, i));
            }
        } else if (value != null) {
            vals.add(value);
        }
        return vals;
    }

    public String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String item : split(orderBy)) {
            String[] parts = item.trim().split("\\s+");
            items.add(expression(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
        }
        return " ORDER BY " + String.join(", ", items);
    }

    /** A whole select: its SQL; its parameters come from params(). */
    public String select(String fields, QFilter[] filters, String orderBy, int top) {
        String cols = selectList(fields);
        String where = where(filters);
        String order = orderBy(orderBy);
        return "SELECT " + cols + " FROM " + meta.table + " " + meta.id + joins + where + order
                + (top >= 0 ? " LIMIT " + top : "");
    }

    /** The distinct primary keys that match, in order: the first column of each row. */
    public String ids(QFilter[] filters, String orderBy, int top) {
        String where = where(filters);
        String order = orderBy(orderBy);
        String key = meta.id + ".fid";
        String extra = order.isEmpty() ? "" : ", " + order.substring(10).replaceAll("(?i)\\s+(asc|desc)", "");
        return "SELECT DISTINCT " + key + extra + " FROM " + meta.table + " " + meta.id + joins + where + order
                + (top >= 0 ? " LIMIT " + top : "");
    }

    public List<Object> params() {
        List<Object> all = new ArrayList<>(joinParams);
        all.addAll(whereParams);
        return all;
    }
}
