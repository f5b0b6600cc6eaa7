// Stand-in platform internals, written for this project: the H2 engine behind entity queries, data set
// operations and raw SQL. Raw SQL names physical tables; the tables it names are built from the store
// through the metadata's table and column names, the SQL runs as given, and the rows an insert, update
// or delete leaves behind are written back into the stored objects.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Sql {
    private static Connection conn;
    private static Map<String, Tab> tabs;
    private static final Pattern DML = Pattern.compile("(?is)^\\s*(insert\\s+into|update|delete\\s+from|merge\\s+into)\\s+(\\w+).*");
    private static final Pattern WORD = Pattern.compile("[A-Za-z_]\\w*");

    private Sql() {
    }

    /** A physical table: the main or entry table of an entity type, or a split table of some fields. */
    private static final class Tab {
        String name, entity;
        DynamicObjectType type;
        boolean split;
        final Map<String, Prop> cols = new LinkedHashMap<>();
        // filled while the table is built: rows by key, parents by key, values before the statement
        final Map<Long, DynamicObject> rows = new HashMap<>(), parents = new HashMap<>();
        final Map<Long, Object[]> before = new LinkedHashMap<>();
    }

    private static Connection conn() throws SQLException {
        if (conn == null) {
            conn = DriverManager.getConnection("jdbc:h2:mem:");
            try (Statement st = conn.createStatement()) {
                st.execute("SET NON_KEYWORDS VALUE, KEY");
            }
        }
        return conn;
    }

    static String sqlType(String type) {
        switch (type) {
            case "long":
            case "basedata":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECFLOAT";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    /** Reads a result set. */
    interface Reader {
        void read(ResultSet rs) throws SQLException;
    }

    /**
     * Loads rows into a scratch table of the given column definitions, runs a query over it and hands the
     * result to read (entity queries and data set operations).
     */
    static synchronized void scratch(String table, List<String> cols, List<Object[]> rows, String sql,
        List<Object> args, Reader read) throws SQLException {
        try (Statement st = conn().createStatement()) {
            st.execute("CREATE TABLE " + table + " (" + String.join(", ", cols) + ")");
            try {
                insert(table, cols.size(), rows);
                try (PreparedStatement ps = conn().prepareStatement(sql)) {
                    for (int i = 0; i < args.size(); i++)
                        ps.setObject(i + 1, param(args.get(i)));
                    try (ResultSet rs = ps.executeQuery()) {
                        read.read(rs);
                    }
                }
            } finally {
                st.execute("DROP TABLE " + table);
            }
        }
    }

    private static void insert(String table, int n, List<Object[]> rows) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + table + " VALUES ("
            + String.join(",", Collections.nCopies(n, "?")) + ")")) {
            for (Object[] r : rows) {
                for (int i = 0; i < n; i++)
                    ps.setObject(i + 1, param(r[i]));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** Runs a raw SQL query over the stored data. */
    public static synchronized Query query(String sql, Object[] params) {
        // Only tables whose names appear as plain words in the SQL and that the metadata names get
        // created and filled from the store, and the finally block drops them again, so each call
        // sees a fresh copy. A real database keeps its tables between statements, and a table
        // named in some other way is missing here.
        List<Tab> built = build(sql);
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++)
                ps.setObject(i + 1, param(params[i]));
            try (ResultSet rs = ps.executeQuery()) {
                Query q = new Query(rs.getMetaData().getColumnCount());
                for (int i = 0; i < q.names.length; i++)
                    q.names[i] = rs.getMetaData().getColumnLabel(i + 1).toLowerCase();
                q.read(rs);
                return q;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        } finally {
            drop(built);
        }
    }

    /** Runs a raw SQL statement once per parameter row and writes the changes back; returns the rows affected. */
    public static synchronized int[] execute(String sql, List<Object[]> paramRows) {
        List<Tab> built = build(sql);
        int[] n = new int[paramRows.size()];
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (int r = 0; r < n.length; r++) {
                for (int i = 0; paramRows.get(r) != null && i < paramRows.get(r).length; i++)
                    ps.setObject(i + 1, param(paramRows.get(r)[i]));
                n[r] = ps.executeUpdate();
            }
            // Only the one table named right after INSERT INTO, UPDATE, DELETE FROM or MERGE INTO
            // is written back to the store. Changes the statement makes to any other built table
            // are lost when drop runs, whereas in a real database every table the statement
            // touches keeps its changes.
            Matcher m = DML.matcher(sql);
            if (m.matches() && tabs.containsKey(m.group(2).toLowerCase()))
                writeBack(tabs.get(m.group(2).toLowerCase()));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        } finally {
            drop(built);
        }
        return n;
    }

    /** A value as H2 takes it: the id of a reference, a date as a timestamp, blank text as one space. */
    static Object param(Object v) {
        if (v instanceof DynamicObject)
            return ((DynamicObject) v).getPkValue();
        if ("".equals(v))
            return " ";
        return v instanceof Date && !(v instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((Date) v).getTime()) : v;
    }

    /** The columns of a physical table, key column first. */
    static synchronized List<String> columns(String table) {
        Tab t = tabs().get(table.toLowerCase());
        if (t == null)
            throw new IllegalArgumentException("no metadata names table " + table);
        return new ArrayList<>(t.cols.keySet());
    }

    /** The metadata's physical tables, by lower-case name. */
    private static Map<String, Tab> tabs() {
        if (tabs != null)
            return tabs;
        tabs = new HashMap<>();
        for (String entity : Meta.all())
            addTabs(entity, Meta.type(entity));
        return tabs;
    }

    private static void addTabs(String entity, DynamicObjectType t) {
        for (Prop p : t.getProperties().values()) {
            if ("entry".equals(p.type)) {
                addTabs(entity, p.itemType);
                continue;
            }
            String table = p.table != null ? p.table : t.table;
            if (table == null || p.isCollection())
                continue;
            Tab tab = tabs.computeIfAbsent(table.toLowerCase(), k -> {
                Tab n = new Tab();
                n.name = k;
                n.entity = entity;
                n.type = t;
                n.split = p.table != null;
                n.cols.put(t.keyColumn, t.getProperties().get("id"));
                if (t.parentColumn != null)
                    n.cols.put(t.parentColumn, null);
                return n;
            });
            if (p.table != null || !"id".equals(p.name))
                tab.cols.put(p.column.toLowerCase(), p);
        }
    }

    /** Creates and fills the tables the SQL names. */
    private static List<Tab> build(String sql) {
        List<Tab> built = new ArrayList<>();
        Matcher m = WORD.matcher(sql);
        try (Statement st = conn().createStatement()) {
            while (m.find()) {
                Tab tab = tabs().get(m.group().toLowerCase());
                if (tab == null || built.contains(tab))
                    continue;
                List<String> cols = new ArrayList<>();
                tab.cols.forEach((c, p) -> cols.add(c + " " + (p == null ? "BIGINT" : sqlType(p.type))));
                st.execute("CREATE TABLE " + tab.name + " (" + String.join(", ", cols) + ")");
                built.add(tab);
                tab.rows.clear();
                tab.parents.clear();
                tab.before.clear();
                List<Object[]> rows = new ArrayList<>();
                collect(tab, tab.type, rows);
                insert(tab.name, cols.size(), rows);
            }
        } catch (SQLException e) {
            drop(built);
            throw new IllegalStateException(e);
        }
        return built;
    }

    /** The table's rows from the store: every stored row of its type, with the parent row's id. */
    private static void collect(Tab tab, DynamicObjectType type, List<Object[]> out) {
        List<DynamicObject[]> rows = new ArrayList<>();
        rowsOf(tab.entity, type, rows);
        for (DynamicObject[] r : rows) {
            Object[] vals = new Object[tab.cols.size()];
            int i = 0;
            for (Prop p : tab.cols.values()) {
                vals[i++] = p == null ? r[1].getPkValue() : param(Store.raw(r[0], p));
            }
            long key = Store.toLong(r[0].getPkValue());
            tab.rows.put(key, r[0]);
            if (r[1] != null)
                tab.parents.put(Store.toLong(r[1].getPkValue()), r[1]);
            tab.before.put(key, vals);
            out.add(vals);
        }
    }

    private static void rowsOf(String entity, DynamicObjectType type, List<DynamicObject[]> out) {
        if (type.parent == null) {
            for (DynamicObject o : Store.rows(entity))
                out.add(new DynamicObject[] {o, null});
            return;
        }
        List<DynamicObject[]> parents = new ArrayList<>();
        rowsOf(entity, type.parent, parents);
        for (DynamicObject[] p : parents) {
            Object c = p[0].values().get(type.getName());
            if (c == null)
                p[0].values().put(type.getName(), c = new DynamicObjectCollection(type));
            for (DynamicObject r : (DynamicObjectCollection) c)
                out.add(new DynamicObject[] {r, p[0]});
        }
    }

    /** Writes the table's rows after a statement back into the store. */
    private static void writeBack(Tab tab) throws SQLException {
        Map<Long, Object[]> after = new LinkedHashMap<>();
        try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tab.name)) {
            while (rs.next()) {
                Object[] r = new Object[tab.cols.size()];
                for (int i = 0; i < r.length; i++)
                    r[i] = rs.getObject(i + 1);
                after.put(Store.toLong(r[0]), r);
            }
        }
        List<Prop> props = new ArrayList<>(tab.cols.values());
        boolean main = tab.type.parent == null;
        for (Map.Entry<Long, Object[]> e : after.entrySet()) {
            Object[] old = tab.before.get(e.getKey()), now = e.getValue();
            DynamicObject row = tab.rows.get(e.getKey());
            if (row == null && tab.split)
                continue;
            if (row == null) {
                row = new DynamicObject(tab.type);
                row.values().put("id", e.getKey());
                if (main) {
                    Store.put(row);
                } else {
                    DynamicObject parent = parent(tab, Store.toLong(now[1]));
                    if (parent == null)
                        continue;
                    Object c = parent.values().get(tab.type.getName());
                    if (c == null)
                        parent.values().put(tab.type.getName(), c = new DynamicObjectCollection(tab.type));
                    ((DynamicObjectCollection) c).add(row);
                    if (tab.type.getProperties().containsKey("seq"))
                        row.values().put("seq", ((DynamicObjectCollection) c).size());
                    tab.parents.put(Store.toLong(now[1]), parent);
                }
            }
            boolean changed = false;
            for (int i = 0; i < props.size(); i++) {
                Prop p = props.get(i);
                if (p != null && !"id".equals(p.name) && (old == null || !same(old[i], now[i]))) {
                    Object v = now[i] instanceof Date ? new Date(((Date) now[i]).getTime()) : now[i];
                    if (v == null && old != null)
                        row.values().remove(p.name);
                    else if (v == null)
                        continue;
                    else
                        row.values().put(p.name, Store.convert(p, v));
                    changed = true;
                }
            }
            if (old == null || changed)
                record(tab, row, main && old == null ? "inserted" : "updated", now);
        }
        for (Map.Entry<Long, Object[]> e : tab.before.entrySet()) {
            if (after.containsKey(e.getKey()))
                continue;
            DynamicObject row = tab.rows.get(e.getKey());
            if (tab.split) {
                for (Prop p : props)
                    if (p != null && !"id".equals(p.name))
                        row.values().remove(p.name);
                record(tab, row, "updated", e.getValue());
            } else if (main) {
                Store.delete(tab.entity, List.of(e.getKey()));
            } else {
                DynamicObject parent = tab.parents.get(Store.toLong(e.getValue()[1]));
                ((DynamicObjectCollection) parent.values().get(tab.type.getName())).remove(row);
                record(tab, row, "updated", e.getValue());
            }
        }
    }

    /**
     * The parent row of a new entry row: the main object, or an entry row of the parent type. An entry
     * row may come before its main row (which is saved later under the same id): the main row is then
     * stored with this id and no other fields, so the entry row is kept.
     */
    private static DynamicObject parent(Tab tab, long parentId) {
        DynamicObject p = tab.parents.get(parentId);
        if (p == null && tab.type.parent.parent == null && (p = Store.stored(tab.entity, parentId)) == null) {
            p = new DynamicObject(tab.type.parent);
            p.values().put("id", parentId);
            Store.put(p);
        }
        if (p != null || tab.type.parent.parent == null)
            return p;
        List<DynamicObject[]> rows = new ArrayList<>();
        rowsOf(tab.entity, tab.type.parent, rows);
        for (DynamicObject[] r : rows)
            if (Store.toLong(r[0].getPkValue()) == parentId)
                return r[0];
        return null;
    }

    /** Records the write under the main object's id (entry rows count as an update of their bill). */
    private static void record(Tab tab, DynamicObject row, String op, Object[] vals) {
        if (tab.type.parent == null) {
            Store.record(tab.entity, op, row.getPkValue());
            return;
        }
        DynamicObject p = tab.parents.get(Store.toLong(vals[1]));
        while (p != null && p.getDataEntityType().parent != null)
            p = findParent(tab.entity, p);
        if (p != null)
            Store.record(tab.entity, "updated", p.getPkValue());
    }

    private static DynamicObject findParent(String entity, DynamicObject row) {
        List<DynamicObject[]> rows = new ArrayList<>();
        rowsOf(entity, row.getDataEntityType(), rows);
        for (DynamicObject[] r : rows)
            if (r[0] == row)
                return r[1];
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal)
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        if (a instanceof Date && b instanceof Date)
            return ((Date) a).getTime() == ((Date) b).getTime();
        return Objects.equals(a, b);
    }

    private static void drop(List<Tab> built) {
        try (Statement st = conn().createStatement()) {
            for (Tab t : built)
                st.execute("DROP TABLE IF EXISTS " + t.name);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
