// Stand-in platform internals, written for this project: runs an entity query. The field paths
// that the select list, the filters and the order name are flattened into rows (an entry path gives
// one row per entry row, a base-data path follows the reference into the referenced entity's stored
// row), and H2 runs the select expressions, the WHERE and the ORDER BY over those rows.
package standin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    /** result column names, their metadata types (text, long, int, decimal, boolean, date) and rows */
    public final String[] names, types;
    public final List<Object[]> rows = new ArrayList<>();
    /** drop repeated rows (when filters or the order reach into entries the select list does not) */
    private boolean distinct;

    Query(int n) {
        names = new String[n];
        types = new String[n];
    }

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "null", "is",
        "in", "like", "between", "case", "when", "then", "else", "end", "as", "distinct", "true", "false", "exists",
        "select", "from", "where", "asc", "desc", "cast", "nulls", "first", "last", "escape"));
    private static final Pattern AS = Pattern.compile("(?is)^(.+?)\\s+as\\s+([A-Za-z_]\\w*)$");
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*[\\w)'\"])\\s+([A-Za-z_]\\w*)$");

    /** One field path of the entity, e.g. entryentity.material.number. */
    private static final class Path {
        final List<Prop> steps = new ArrayList<>();
        String coll = "";
        int col;
    }

    /** Runs select fields over the entity's stored rows, filtered and ordered; top < 0 means all. */
    public static Query run(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Meta.type(entity);
        Map<String, Path> paths = new LinkedHashMap<>();
        Function<String, String> column = p -> {
            Path path = paths.get(p);
            if (path == null && (path = resolve(type, p)) != null) {
                path.col = paths.size();
                paths.put(p, path);
            }
            return path == null ? null : "C" + path.col;
        };
        Function<String, String> rewrite = e -> rewrite(e, column);
        // select items: name (alias or text) and SQL
        List<String> items = split(fields == null || fields.trim().isEmpty() ? "id" : fields);
        Query q = new Query(items.size());
        StringBuilder select = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i), expr = item;
            Matcher m = AS.matcher(item);
            if (!m.matches())
                m = ALIAS.matcher(item);
            if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase()) && column.apply(item) == null) {
                expr = m.group(1).trim();
                q.names[i] = m.group(2);
            } else {
                q.names[i] = item;
            }
            String col = column.apply(expr);
            if (col != null) {
                Path p = paths.get(expr);
                q.types[i] = "basedata".equals(leaf(p).type) ? "long" : leaf(p).type;
            }
            select.append(i == 0 ? "" : ", ").append(col != null ? col : rewrite.apply(expr)).append(" AS \"")
                .append(q.names[i].matches("\\w+") ? q.names[i].toUpperCase() : "A" + i).append('"');
        }
        Set<String> selectColls = new HashSet<>();
        for (Path p : paths.values())
            selectColls.add(p.coll);
        List<Object> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f == null)
                continue;
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(p -> {
                String c = column.apply(p);
                if (c == null && !p.matches("[A-Za-z_].*"))
                    return p;
                if (c == null)
                    throw new IllegalArgumentException("no field " + p + " in " + entity);
                return c;
            }, rewrite, args));
        }
        String order = orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + rewrite.apply(orderBy);
        for (Path p : paths.values())
            q.distinct |= !selectColls.contains(p.coll);
        String sql = "SELECT " + select + " FROM Q" + where + order
            + (top >= 0 ? " LIMIT " + top : "");
        // flatten the stored rows along the collections the paths go through
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        for (DynamicObject o : Store.rows(entity)) {
            Map<String, DynamicObject> c = new HashMap<>();
            c.put("", o);
            ctxs.add(c);
        }
        Map<String, Prop> colls = new java.util.TreeMap<>();
        for (Path p : paths.values()) {
            String key = "";
            for (Prop s : p.steps)
                if (s.isCollection())
                    colls.put(key += "." + s.name, s);
        }
        for (Map.Entry<String, Prop> e : colls.entrySet()) {
            String parentKey = e.getKey().substring(0, e.getKey().lastIndexOf('.'));
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : ctxs) {
                DynamicObject parent = c.get(parentKey);
                Object rows = parent == null ? null : parent.values().get(e.getValue().name);
                if (rows == null || ((List<?>) rows).isEmpty()) {
                    next.add(c);
                    continue;
                }
                for (DynamicObject r : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> n = new HashMap<>(c);
                    n.put(e.getKey(), r);
                    next.add(n);
                }
            }
            ctxs = next;
        }
        List<Object[]> flat = new ArrayList<>();
        for (Map<String, DynamicObject> c : ctxs) {
            Object[] r = new Object[paths.size()];
            int i = 0;
            for (Path p : paths.values())
                r[i++] = value(p, c);
            flat.add(r);
        }
        List<String> colTypes = new ArrayList<>();
        for (Path p : paths.values())
            colTypes.add(leaf(p).type);
        try {
            Sql.select(sql, args, colTypes, flat, q);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("query of " + entity + " (a name that is no field of its metadata?): "
                + e.getMessage(), e);
        }
        return q;
    }

    private static Prop leaf(Path p) {
        return p.steps.get(p.steps.size() - 1);
    }

    private static Path resolve(DynamicObjectType type, String text) {
        if (!text.matches("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*"))
            return null;
        Path path = new Path();
        String[] segs = text.split("\\.");
        DynamicObjectType cur = type;
        boolean own = true;
        for (int i = 0; i < segs.length; i++) {
            Prop p = cur.getProperties().get(segs[i]);
            for (Prop c : cur.getProperties().values())
                p = p == null && c.name.equalsIgnoreCase(segs[i]) ? c : p;
            if (p == null && own && (p = cur.findProperty(segs[i])) != null) {
                List<Prop> chain = new ArrayList<>();
                for (DynamicObjectType t = p.parent; t != cur; t = t.parent)
                    chain.add(0, t.parent.getProperties().get(t.getName()));
                for (Prop c : chain) {
                    path.steps.add(c);
                    path.coll += "." + c.name;
                }
            }
            if (p == null)
                return null;
            path.steps.add(p);
            boolean last = i == segs.length - 1;
            if (p.isCollection()) {
                if (!own)
                    return null;
                path.coll += "." + p.name;
                cur = p.itemType;
                if (last)
                    path.steps.add(cur.getProperties().get("entry".equals(p.type) ? "id" : "fbasedataid"));
            } else if ("basedata".equals(p.type)) {
                own = false;
                if (!last && (cur = Meta.find(p.ref)) == null) {
                    // the id of a reference to an entity without metadata is still known
                    if (i != segs.length - 2 || !"id".equals(segs[i + 1]))
                        return null;
                    path.steps.add(new Prop(null, "id", "long", null, null, null));
                    return path;
                }
            } else if (!last) {
                return null;
            }
        }
        return path;
    }

    private static Object value(Path p, Map<String, DynamicObject> ctx) {
        DynamicObject o = ctx.get("");
        String key = "";
        int n = p.steps.size();
        for (int i = 0; i < n; i++) {
            Prop s = p.steps.get(i);
            if (s.isCollection()) {
                o = ctx.get(key += "." + s.name);
            } else if (i == n - 1) {
                Object v = Store.raw(o, s);
                return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
            } else if (i == n - 2 && "id".equals(p.steps.get(n - 1).name)) {
                return Store.toLong(o.values().get(s.name));
            } else {
                o = Store.stored(s.ref, Store.toLong(o.values().get(s.name)));
            }
            if (o == null)
                return null;
        }
        return null;
    }

    /** Replaces the field paths in an expression by their columns; strings and functions stay. */
    static String rewrite(String expr, Function<String, String> column) {
        StringBuilder sb = new StringBuilder();
        int i = 0, n = expr.length();
        while (i < n) {
            char ch = expr.charAt(i);
            if (ch == '\'' || ch == '"') {
                int j = i + 1;
                while (j < n && (expr.charAt(j) != ch || (j + 1 < n && expr.charAt(j + 1) == ch && j++ > 0)))
                    j++;
                sb.append(expr, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (Character.isLetter(ch) || ch == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.'))
                    j++;
                String id = expr.substring(i, j);
                int k = j;
                while (k < n && expr.charAt(k) == ' ')
                    k++;
                String col = k < n && expr.charAt(k) == '(' || KEYWORDS.contains(id.toLowerCase()) ? null : column.apply(id);
                sb.append(col == null ? id : col);
                i = j;
            } else if (Character.isDigit(ch)) {
                int j = i;
                while (j < n && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.'))
                    j++;
                sb.append(expr, i, j);
                i = j < n && (expr.charAt(j) == 'L' || expr.charAt(j) == 'l') ? j + 1 : j;
            } else if (ch == '=' && i + 1 < n && expr.charAt(i + 1) == '=') {
                sb.append('=');
                i += 2;
            } else {
                sb.append(ch);
                i++;
            }
        }
        return sb.toString();
    }

    /** Splits a field list at the commas outside brackets and quotes. */
    static List<String> split(String s) {
        List<String> list = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quote = false;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (c == '\'')
                quote = !quote;
            else if (!quote && c == '(')
                depth++;
            else if (!quote && c == ')')
                depth--;
            else if (!quote && depth == 0 && c == ',') {
                if (!s.substring(start, i).trim().isEmpty())
                    list.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        return list;
    }

    /** Sets the result types H2 reports for the columns that are not plain field paths. */
    void read(ResultSet rs) throws java.sql.SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 0; i < names.length; i++) {
            if (types[i] != null)
                continue;
            switch (md.getColumnType(i + 1)) {
                case Types.BIGINT:
                    types[i] = "long";
                    break;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    types[i] = "int";
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    types[i] = "decimal";
                    break;
                case Types.BOOLEAN:
                    types[i] = "boolean";
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    types[i] = "date";
                    break;
                default:
                    types[i] = "text";
            }
        }
        Set<List<Object>> seen = new HashSet<>();
        while (rs.next()) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < r.length; i++) {
                Object v = rs.getObject(i + 1);
                r[i] = v instanceof Date ? new Date(((Date) v).getTime())
                    : v instanceof Number && "decimal".equals(types[i]) && !(v instanceof BigDecimal)
                        ? new BigDecimal(v.toString()) : v;
            }
            if (!distinct || seen.add(Arrays.asList(r)))
                rows.add(r);
        }
    }

    /** The result as a data set. */
    public DataSet toDataSet(String algoKey) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < fields.length; i++) {
            String t = types[i];
            fields[i] = new Field(names[i], "long".equals(t) ? DataType.LongType : "int".equals(t) ? DataType.IntegerType
                : "decimal".equals(t) ? DataType.BigDecimalType : "boolean".equals(t) ? DataType.BooleanType
                    : "date".equals(t) ? DataType.TimestampType : DataType.StringType);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    /** The result as flat objects keyed by the result names. */
    public DynamicObjectCollection toCollection(String entity) {
        DynamicObjectType t = new DynamicObjectType(entity);
        for (int i = 0; i < names.length; i++)
            t.addProp(new Prop(t, names[i], types[i], null, null, null));
        DynamicObjectCollection c = new DynamicObjectCollection(t);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < names.length; i++)
                o.values().put(names[i], r[i]);
            c.add(o);
        }
        return c;
    }
}
