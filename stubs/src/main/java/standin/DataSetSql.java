// Stand-in internals for the platform's data sets, written for this project: runs the expression
// parts of data set operations (select, filter, order by, group by) in the H2 engine (Sql).
package standin;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DataSetSql {
    /** Cached data sets by id, read by Algo.getCacheDataSet; other stand-ins put data sets here. */
    public static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>();

    private static final String RN = "\"__RN\"";
    private static final int DECIMAL_SCALE = 10;
    private static final Set<String> CONNECTORS = Set.of("and", "or", "not", "when", "then", "else", "case", "in",
            "is", "as", "like", "between", "distinct", "select", "by", "from");

    private DataSetSql() {
    }

    /**
     * Runs "select items [where ...] [group by ...] [order by ...]" (no from) over the rows of ds.
     * Plain column items keep their values and type; computed ones take the type H2 gives them.
     */
    public static DataSet query(DataSet ds, String sql) {
        List<String> tokens = tokens(sql);
        int i = next(tokens, 0);
        if (i >= tokens.size() || !tokens.get(i).equalsIgnoreCase("select")) {
            throw new AlgoException("Expected a select: " + sql);
        }
        boolean distinct = false;
        int j = next(tokens, i + 1);
        if (j < tokens.size() && tokens.get(j).equalsIgnoreCase("distinct")) {
            distinct = true;
            i = j;
        }
        // The select list ends at the first top-level where / group / order / having.
        int depth = 0;
        int end = tokens.size();
        for (int k = i + 1; k < tokens.size(); k++) {
            String t = tokens.get(k);
            depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
            if (depth == 0 && (t.equalsIgnoreCase("where") || t.equalsIgnoreCase("group")
                    || t.equalsIgnoreCase("order") || t.equalsIgnoreCase("having") || t.equalsIgnoreCase("from"))) {
                end = k;
                break;
            }
        }
        String items = String.join("", tokens.subList(i + 1, end));
        StringBuilder tail = new StringBuilder();
        for (String t : tokens.subList(end, tokens.size())) {
            tail.append(t);
        }
        String rest = tail.toString().trim();
        if (rest.toLowerCase(Locale.ROOT).startsWith("from")) {
            // "from <name>" names the data set itself.
            List<String> rt = tokens(rest);
            int f = next(rt, next(rt, 0) + 1);
            rest = String.join("", rt.subList(Math.min(f + 1, rt.size()), rt.size())).trim();
        }
        return select(ds, splitItems(items), rest, distinct);
    }

    /** Select items (expression, output name) from ds; the tail is a where / group by / order by clause. */
    public static DataSet select(DataSet ds, List<String[]> items, String tail, boolean distinct) {
        RowMeta meta = ds.getRowMeta();
        Map<String, String> cols = columns(meta);
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < items.size(); i++) {
            String expr = items.get(i)[0].trim();
            sql.append(i == 0 ? "" : ", ").append(translate(expr, cols)).append(" AS \"C").append(i).append('"');
            int idx = isIdentifier(expr) ? meta.getFieldIndex(expr, false) : -1;
            fields[i] = new Field(items.get(i)[1], idx >= 0 ? meta.getField(idx).getDataType() : null);
        }
        sql.append(" FROM T0 ");
        if (tail != null && !tail.isBlank()) {
            // Group by may name select aliases (costdriver) as well as columns.
            Map<String, String> aliasCols = new HashMap<>(cols);
            for (int i = 0; i < items.size(); i++) {
                aliasCols.putIfAbsent(items.get(i)[1].toUpperCase(Locale.ROOT), "\"C" + i + '"');
            }
            sql.append(translate(tail, aliasCols));
        }
        return run(ds, sql.toString(), fields);
    }

    /** Indexes (into the unread rows of ds) of the rows where cond holds, or in the order of orderBy. */
    public static List<Integer> rowNumbers(DataSet ds, String cond, String orderBy) {
        Map<String, String> cols = columns(ds.getRowMeta());
        String sql = "SELECT " + RN + " FROM T0" + (cond == null ? "" : " WHERE " + translate(cond, cols))
                + (orderBy == null ? "" : " ORDER BY " + translate(orderBy, cols) + ", " + RN);
        DataSet r = run(ds, sql, new Field[] {new Field("rn", DataType.IntegerType)});
        List<Integer> out = new ArrayList<>();
        for (Object[] row : r.rows()) {
            out.add((Integer) row[0]);
        }
        return out;
    }

    /** A grouping / join key of the given columns: numbers compare by value, whatever their class; blank text is one space. */
    public static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            Object v = row[idx[i]];
            k[i] = v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : "".equals(v) ? " " : v;
        }
        return Arrays.asList(k);
    }

    /** Splits a field list "a, b c, x+y as z" into (expression, output name) pairs. */
    public static List<String[]> splitItems(String list) {
        List<String[]> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (String t : tokens(list)) {
            depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
            if (depth == 0 && t.equals(",")) {
                out.add(item(cur.toString()));
                cur.setLength(0);
            } else {
                cur.append(t);
            }
        }
        if (!cur.toString().isBlank()) {
            out.add(item(cur.toString()));
        }
        return out;
    }

    /** One select item: its expression and output name ("a as b", "a b", or "a"). */
    public static String[] item(String text) {
        List<String> sig = new ArrayList<>();
        for (String t : tokens(text)) {
            if (!t.isBlank()) {
                sig.add(t);
            }
        }
        int n = sig.size();
        String last = n == 0 ? "" : sig.get(n - 1);
        if (n >= 2 && isIdentifier(last) || n >= 2 && last.startsWith("\"")) {
            String prev = sig.get(n - 2);
            String alias = last.startsWith("\"") ? last.substring(1, last.length() - 1) : last;
            if (prev.equalsIgnoreCase("as")) {
                return new String[] {String.join(" ", sig.subList(0, n - 2)), alias};
            }
            long cases = sig.stream().filter(s -> s.equalsIgnoreCase("case")).count();
            long ends = sig.stream().filter(s -> s.equalsIgnoreCase("end")).count();
            boolean keyword = Set.of("null", "true", "false").contains(last.toLowerCase(Locale.ROOT))
                    || last.equalsIgnoreCase("end") && ends <= cases;
            boolean prevJoins = CONNECTORS.contains(prev.toLowerCase(Locale.ROOT))
                    || !isIdentifier(prev) && !prev.equals(")") && !prev.startsWith("'") && !isNumber(prev);
            if (!keyword && !prevJoins) {
                return new String[] {String.join(" ", sig.subList(0, n - 1)), alias};
            }
        }
        String expr = text.trim();
        return new String[] {expr, expr};
    }

    /** Translates the data set expression language to H2 SQL, quoting the known columns. */
    static String translate(String expr, Map<String, String> cols) {
        List<String> toks = tokens(expr);
        StringBuilder sb = new StringBuilder();
        int openCases = 0;
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i);
            String lower = t.toLowerCase(Locale.ROOT);
            openCases += lower.equals("case") ? 1 : 0;
            int p = prev(toks, i);
            int n = next(toks, i + 1);
            String nextTok = n < toks.size() ? toks.get(n) : "";
            if (isNumber(t) && (lower.endsWith("l"))) {
                sb.append("CAST(").append(t, 0, t.length() - 1).append(" AS BIGINT)");
            } else if (isIdentifier(t) && p >= 0 && toks.get(p).equalsIgnoreCase("as") && nextTok.equals(")")
                    && castType(lower) != null) {
                sb.append(castType(lower));
            } else if (isIdentifier(t) && nextTok.equals("(")) {
                sb.append(t);
            } else if (lower.equals("end") && openCases > 0) {
                openCases--;
                sb.append(t);
            } else if (isIdentifier(t) && cols.containsKey(t.toUpperCase(Locale.ROOT))) {
                sb.append(cols.get(t.toUpperCase(Locale.ROOT)));
            } else if (t.equals("==")) {
                sb.append('=');
            } else if (t.equals("''")) {
                sb.append("' '");
            } else if (t.equals("!")) {
                sb.append(" NOT ");
            } else {
                sb.append(t);
            }
        }
        return sb.toString();
    }

    /** SQL type of cast(x as Long|Integer|String|BigDecimal). */
    private static String castType(String name) {
        switch (name) {
            case "long":
                return "BIGINT";
            case "integer":
                return "INTEGER";
            case "string":
                return "VARCHAR";
            case "bigdecimal":
                return DataType.BigDecimalType.sqlType();
            default:
                return null;
        }
    }

    /** Tokens: quoted strings, identifiers (dotted), numbers (with an L suffix), operators, blanks. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < s.length() && !(s.charAt(j) == c && (j + 1 >= s.length() || s.charAt(j + 1) != c))) {
                    j += s.charAt(j) == c ? 2 : 1;
                }
                j = Math.min(j + 1, s.length());
            } else if (Character.isWhitespace(c)) {
                while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
            } else if (Character.isDigit(c) || c == '.' && j < s.length() && Character.isDigit(s.charAt(j))) {
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l')
                        && (j + 1 >= s.length() || !Character.isLetterOrDigit(s.charAt(j + 1)))) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_$.".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
            } else if (j < s.length() && Arrays.asList("==", "!=", "<>", "<=", ">=", "||")
                    .contains(s.substring(i, j + 1))) {
                j++;
            }
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }

    static boolean isIdentifier(String t) {
        if (t.isEmpty() || !(Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$')) {
            return false;
        }
        return t.chars().allMatch(ch -> Character.isLetterOrDigit(ch) || "_$.".indexOf(ch) >= 0);
    }

    private static boolean isNumber(String t) {
        return !t.isEmpty() && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.' && t.length() > 1);
    }

    private static int next(List<String> toks, int from) {
        int i = from;
        while (i < toks.size() && toks.get(i).isBlank()) {
            i++;
        }
        return i;
    }

    private static int prev(List<String> toks, int from) {
        int i = from - 1;
        while (i >= 0 && toks.get(i).isBlank()) {
            i--;
        }
        return i;
    }

    /** Upper-case column name -> its quoted name in table T0 (the first of equal names wins). */
    private static Map<String, String> columns(RowMeta meta) {
        Map<String, String> cols = new HashMap<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            cols.putIfAbsent(meta.getField(i).getName().toUpperCase(Locale.ROOT), "\"F" + i + '"');
        }
        return cols;
    }

    /**
     * Loads the unread rows of ds into the scratch table T0 (columns F0.., plus the row number __RN), runs sql and
     * reads the result; fields with a null type take the type of the result column.
     */
    private static DataSet run(DataSet ds, String sql, Field[] fields) {
        RowMeta meta = ds.getRowMeta();
        int n = meta.getFieldCount();
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            cols.add("\"F" + i + "\" " + meta.getDataType(i).sqlType());
        }
        cols.add(RN + " INTEGER");
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : ds.rows()) {
            Object[] r = new Object[n + 1];
            for (int i = 0; i < n; i++) {
                r[i] = i < row.length ? meta.getDataType(i).convert(row[i]) : null;
            }
            r[n] = rows.size();
            rows.add(r);
        }
        List<Object[]> out = new ArrayList<>();
        Field[] resultFields = fields.clone();
        try {
            Sql.scratch("T0", cols, rows, sql, List.of(), rs -> {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 0; i < resultFields.length; i++) {
                    if (resultFields[i].getDataType() == null) {
                        resultFields[i] = new Field(resultFields[i].getName(), typeOf(md.getColumnType(i + 1)));
                    }
                }
                while (rs.next()) {
                    Object[] row = new Object[resultFields.length];
                    for (int i = 0; i < row.length; i++) {
                        Object v = resultFields[i].getDataType().convert(rs.getObject(i + 1));
                        row[i] = v instanceof BigDecimal ? scaled((BigDecimal) v) : v;
                    }
                    out.add(row);
                }
            });
        } catch (SQLException e) {
            throw new AlgoException(e.getMessage() + " in " + sql + " over " + meta, e);
        }
        return new DataSet(new RowMeta(resultFields), out);
    }

    /**
     * A decimal at the scale the platform declares for its decimal fields (10), or at the scale its digits need
     * where that is more: the engine's own scale (20) is not kept.
     */
    static BigDecimal scaled(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.setScale(Math.max(s.scale(), DECIMAL_SCALE));
    }

    /** The data set type of an H2 result column type. */
    static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }
}
