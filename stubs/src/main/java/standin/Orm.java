// Stand-in platform internals, written for this project: plain classes mapped to a physical table
// (annotation DataEntityTypeAttribute). Bean property X maps to column "f" + x in lower case (or,
// for base data, "f" + x + "id"); rows are read and written through the raw SQL engine, so they
// land in the stored objects.
package standin;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class Orm {
    private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();

    private Orm() {
    }

    /** The mapping of a class: its table, key column and column -> (getter, setter). */
    public static final class Type implements IDataEntityType {
        final Class<?> cls;
        final String table, key;
        final Map<String, Method[]> cols = new LinkedHashMap<>();

        Type(Class<?> cls) {
            this.cls = cls;
            table = cls.getAnnotation(DataEntityTypeAttribute.class).tableName().toLowerCase();
            List<String> tableCols = Sql.columns(table);
            key = tableCols.get(0);
            for (Method set : cls.getMethods()) {
                if (!set.getName().startsWith("set") || set.getParameterCount() != 1)
                    continue;
                String prop = set.getName().substring(3);
                Method get = find(cls, "get" + prop);
                if (get == null)
                    get = find(cls, "is" + prop);
                String col = "f" + prop.toLowerCase();
                col = tableCols.contains(col) ? col : col + "id";
                if (get != null && tableCols.contains(col))
                    cols.put(col, new Method[] {get, set});
            }
        }

        public String getName() {
            return table;
        }
    }

    private static Method find(Class<?> cls, String name) {
        try {
            return cls.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Type type(Class<?> cls) {
        return TYPES.computeIfAbsent(cls, Type::new);
    }

    /** Inserts or updates the objects' rows (by key column). */
    public static void save(Type t, Object[] objs) {
        List<String> names = new ArrayList<>(t.cols.keySet());
        List<Object[]> rows = new ArrayList<>();
        for (Object o : objs) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = call(t.cols.get(names.get(i))[0], o);
            rows.add(r);
        }
        String sql = "MERGE INTO " + t.table + " (" + String.join(",", names) + ") KEY (" + t.key + ") VALUES ("
            + String.join(",", Collections.nCopies(names.size(), "?")) + ")";
        Sql.execute(sql, rows);
    }

    /** The objects with these keys. */
    public static Object[] load(Type t, Object[] ids) {
        if (ids.length == 0)
            return new Object[0];
        return read(t, t.key + " IN (" + String.join(",", Collections.nCopies(ids.length, "?")) + ")", ids);
    }

    /** The objects whose rows meet a SQL condition. */
    public static Object[] read(Type t, String where, Object[] args) {
        Query q = Sql.query("SELECT * FROM " + t.table + " WHERE " + where, args);
        List<Object> out = new ArrayList<>();
        for (Object[] r : q.rows) {
            try {
                Object o = t.cls.getDeclaredConstructor().newInstance();
                for (int i = 0; i < q.names.length; i++) {
                    Method[] m = t.cols.get(q.names[i]);
                    if (m != null && r[i] != null)
                        m[1].invoke(o, value(m[1].getParameterTypes()[0], r[i]));
                }
                out.add(o);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toArray();
    }

    private static Object call(Method m, Object o) {
        try {
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object value(Class<?> c, Object v) {
        if (c == long.class || c == Long.class)
            return Store.toLong(v);
        if (c == int.class || c == Integer.class)
            return (int) Store.toLong(v);
        if (c == boolean.class || c == Boolean.class)
            return v instanceof Boolean ? v : Arrays.asList("1", "true").contains(v.toString());
        if (c == BigDecimal.class)
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
        if (c == Date.class)
            return new Date(((Date) v).getTime());
        return c == String.class ? v.toString() : v;
    }
}
