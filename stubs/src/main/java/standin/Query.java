// Stand-in platform internals, written for this project: runs an entity query. The field paths
// that the select list, the filters and the order name are flattened into rows (an entry path gives
// one row per entry row, a base-data path follows the reference into the referenced entity's stored
// row), and H2 runs the select expressions, the WHERE and the ORDER BY over those rows.
package standin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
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
    /** The data set types of the metadata types a result column has (text and others read as strings). */
    private static final Map<String, DataType> DATA_TYPES = Map.of("long", DataType.LongType, "int",
        DataType.IntegerType, "decimal", DataType.BigDecimalType, "boolean", DataType.BooleanType, "date",
        DataType.TimestampType);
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
        // table Q: a column X (so that it has one) and a column C<i> per path
        List<Object[]> flat = new ArrayList<>();
        for (Map<String, DynamicObject> c : ctxs) {
            Object[] r = new Object[paths.size() + 1];
            r[0] = 0;
            int i = 1;
            for (Path p : paths.values())
                r[i++] = value(p, c);
            flat.add(r);
        }
        List<String> cols = new ArrayList<>(List.of("X INT"));
        for (Path p : paths.values())
            cols.add("C" + p.col + " " + Sql.sqlType(leaf(p).type));
        try {
            Sql.scratch("Q", cols, flat, sql, args, q::read);
        } catch (SQLException e) {
            throw new IllegalStateException("query of " + entity + " (a name that is no field of its metadata?): "
                + e.getMessage() + " [" + sql + "]", e);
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
                return Sql.param(Store.raw(o, s));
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

    /** Replaces the field paths in an expression by their columns; strings and functions stay, == becomes =, '' is ' '. */
    static String rewrite(String expr, Function<String, String> column) {
        List<String> toks = DataSetSql.tokens(expr);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i), col = null;
            int n = i + 1 < toks.size() && toks.get(i + 1).matches(" +") ? i + 2 : i + 1;
            if (DataSetSql.isIdentifier(t) && !(n < toks.size() && toks.get(n).equals("("))
                && !KEYWORDS.contains(t.toLowerCase()))
                col = column.apply(t);
            sb.append(col != null ? col : t.equals("==") ? "=" : t.equals("''") ? "' '"
                : t.matches("[0-9.]+[Ll]") ? t.substring(0, t.length() - 1) : t);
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
    void read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 0; i < names.length; i++) {
            if (types[i] != null)
                continue;
            DataType t = DataSetSql.typeOf(md.getColumnType(i + 1));
            types[i] = t == DataType.DoubleType ? "decimal" : "text";
            for (Map.Entry<String, DataType> e : DATA_TYPES.entrySet())
                types[i] = e.getValue() == t ? e.getKey() : types[i];
        }
        Set<List<Object>> seen = new HashSet<>();
        while (rs.next()) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < r.length; i++) {
                Object v = rs.getObject(i + 1);
                r[i] = v instanceof Date ? new Date(((Date) v).getTime())
                    : v instanceof Number && "decimal".equals(types[i])
                        ? DataSetSql.scaled(new BigDecimal(v.toString())) : v;
            }
            if (!distinct || seen.add(Arrays.asList(r)))
                rows.add(r);
        }
    }

    /** The result as a data set. */
    public DataSet toDataSet(String algoKey) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names[i], DATA_TYPES.getOrDefault(types[i], DataType.StringType));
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
