// Stand-in for the platform's query filter, written for this project. and/or change the filter in
// place; the query engine turns it into a parameterised SQL condition.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private final String property, cp, expr;
    private final Object value;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null);
    }

    private QFilter(String property, String cp, Object value, String expr, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expr = expr;
        this.params = params;
    }

    /** A filter written as a condition with ? placeholders, e.g. "billstatus = 'C' and org = ?". */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(null, null, null, expr, params);
    }

    public QFilter and(QFilter f) {
        if (f != null)
            nests.add(new Object[] {"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null)
            nests.add(new Object[] {"or", f});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * The condition as SQL (standin internal): property names go through column, condition texts
     * through rewrite; values are appended to args for the ? placeholders.
     */
    public String toSql(Function<String, String> column, Function<String, String> rewrite, List<Object> args) {
        String sql;
        if (expr != null) {
            sql = rewrite.apply(expr);
            for (Object p : params == null ? new Object[0] : params)
                args.add(sqlValue(p));
        } else {
            String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
            String col = column.apply(property.trim());
            if (op.equals("in") || op.equals("not in")) {
                List<Object> vals = values(value);
                if (vals.isEmpty()) {
                    sql = op.equals("in") ? "1=0" : "1=1";
                } else {
                    StringBuilder sb = new StringBuilder(col).append(' ').append(op).append(" (");
                    for (int i = 0; i < vals.size(); i++) {
                        sb.append(i == 0 ? "?" : ",?");
                        args.add(sqlValue(vals.get(i)));
                    }
                    sql = sb.append(')').toString();
                }
            } else if (op.startsWith("is ")) {
                sql = col + " " + op;
            } else if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
                sql = col + (op.equals("=") ? " is null" : " is not null");
            } else {
                sql = col + " " + (op.equals("!=") ? "<>" : op) + " ?";
                args.add(sqlValue(value));
            }
        }
        sql = "(" + sql + ")";
        for (Object[] n : nests)
            sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(column, rewrite, args) + ")";
        return sql;
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection)
            list.addAll((Collection<?>) v);
        else if (v != null && v.getClass().isArray())
            for (int i = 0; i < Array.getLength(v); i++)
                list.add(Array.get(v, i));
        else
            list.add(v);
        return list;
    }

    private static Object sqlValue(Object v) {
        if (v instanceof DynamicObject)
            return ((DynamicObject) v).getPkValue();
        if (v instanceof Date)
            return new java.sql.Timestamp(((Date) v).getTime());
        // numbers go as text: the SQL engine turns them back into numbers for numeric columns,
        // and text columns then compare as text
        if (v instanceof java.math.BigDecimal)
            return ((java.math.BigDecimal) v).toPlainString();
        return v instanceof Number ? v.toString() : v;
    }

    public String toString() {
        String s = expr != null ? expr + " " + Arrays.toString(params)
            : property + " " + cp + " " + (value instanceof Collection || value == null || !value.getClass().isArray()
                ? String.valueOf(value) : values(value).toString());
        for (Object[] n : nests)
            s = "(" + s + ") " + n[0] + " (" + n[1] + ")";
        return s;
    }
}
