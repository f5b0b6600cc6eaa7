// Stand-in platform internals, written for this project: the in-memory business data store.
// entity name -> stored objects by id (entries kept inside), defaults by metadata type, an id
// counter, the loaded parameters, and a record of the rows a run wrote.
package standin;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new HashMap<>();
    private static final Map<String, Map<String, Set<Object>>> WRITTEN = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);
    private static Map<String, Object> params = new HashMap<>();

    private Store() {
    }

    /** Empties the store, the parameters and the record of written rows. */
    public static synchronized void reset() {
        DATA.clear();
        WRITTEN.clear();
        params = new HashMap<>();
        IDS.set(1000000L);
    }

    /** Loads a data file: {"params": {...}, "entities": {"entity": [rows]}}. */
    public static void loadFile(String path) {
        try {
            load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Loads data given as JSON text (same format as {@link #loadFile}). */
    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json);
        if (root.getJSONObject("params") != null)
            params.putAll(root.getJSONObject("params"));
        JSONObject ents = root.getJSONObject("entities");
        if (ents == null)
            return;
        // every entity needs metadata; the id counter goes above the given ids before rows without one draw from it
        for (String entity : ents.keySet()) {
            Meta.type(entity);
            JSONArray rows = ents.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (r.get("id") != null)
                    IDS.accumulateAndGet(r.getLong("id"), Math::max);
            }
        }
        for (String entity : ents.keySet()) {
            DynamicObjectType t = Meta.type(entity);
            JSONArray rows = ents.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject o = fromJson(t, rows.getJSONObject(i), 0);
                table(entity).put(toLong(o.getPkValue()), o);
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType t, JSONObject r, int seq) {
        DynamicObject o = new DynamicObject(t);
        Map<String, Object> vals = o.values();
        vals.put("id", r.get("id") == null ? newId() : r.getLong("id"));
        if (seq > 0 && t.getProperties().containsKey("seq"))
            vals.put("seq", seq);
        for (String k : r.keySet()) {
            Prop p = t.getProperties().get(k);
            if (p == null)
                throw new IllegalArgumentException("no field " + k + " in " + t.getName());
            Object v = r.get(k);
            if (p.isCollection()) {
                DynamicObjectCollection c = new DynamicObjectCollection(p.itemType);
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.size(); i++) {
                    if (arr.get(i) instanceof JSONObject)
                        c.add(fromJson(p.itemType, arr.getJSONObject(i), i + 1));
                    else {
                        DynamicObject item = new DynamicObject(p.itemType);
                        item.values().put("id", newId());
                        item.values().put("fbasedataid", toLong(arr.get(i)));
                        c.add(item);
                    }
                }
                v = c;
            } else if (!"id".equals(k)) {
                v = convert(p, v);
            } else {
                continue;
            }
            vals.put(k, v);
        }
        return o;
    }

    /** The parameters of the loaded data file. */
    public static Map<String, Object> params() {
        return params;
    }

    /** A new id from the counter (above every loaded id). */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored objects of an entity (live, not copies). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** The stored object (live), or null. */
    public static synchronized DynamicObject stored(String entity, Object id) {
        return table(entity).get(toLong(id));
    }

    /** Adds or replaces a stored object as it is (raw SQL inserts). */
    public static synchronized void put(DynamicObject o) {
        table(o.getDataEntityType().getName()).put(toLong(o.getPkValue()), o);
    }

    /** Removes stored objects by id and records them as deleted; returns how many existed. */
    public static synchronized int delete(String entity, Collection<?> ids) {
        int n = 0;
        for (Object id : ids) {
            if (table(entity).remove(toLong(id)) != null) {
                n++;
                record(entity, "deleted", toLong(id));
            }
        }
        return n;
    }

    /**
     * Saves an object: merges the fields it carries into the stored object with its id (fields it
     * does not carry stay as stored), or stores it as new. A zero id gets one from the counter.
     */
    public static synchronized void save(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        long id = toLong(o.getPkValue());
        if (id == 0) {
            id = newId();
            o.values().put("id", id);
        }
        DynamicObject target = table(entity).get(id);
        if (target == null) {
            target = new DynamicObject(Meta.type(entity));
            target.values().put("id", id);
            table(entity).put(id, target);
        }
        merge(target, o);
        record(entity, "saved", id);
    }

    private static void merge(DynamicObject target, DynamicObject src) {
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Prop p = target.getDataEntityType().getProperties().get(e.getKey());
            if (p == null)
                continue;
            Object v = e.getValue();
            if (p.isCollection() && v != null) {
                DynamicObjectCollection old = (DynamicObjectCollection) target.values().get(p.name);
                DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    long rid = toLong(row.getPkValue());
                    if (rid == 0) {
                        rid = newId();
                        row.values().put("id", rid);
                    }
                    DynamicObject t = null;
                    for (int i = 0; old != null && i < old.size() && t == null; i++)
                        t = toLong(old.get(i).getPkValue()) == rid ? old.get(i) : null;
                    if (t == null) {
                        t = new DynamicObject(p.itemType);
                        t.values().put("id", rid);
                    }
                    merge(t, row);
                    if (p.itemType.getProperties().containsKey("seq"))
                        t.values().put("seq", rows.size() + 1);
                    rows.add(t);
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toLong(((DynamicObject) v).getPkValue());
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            target.values().put(p.name, v);
        }
    }

    /** A detached copy of a stored object, with only the named fields (all when null). */
    public static synchronized DynamicObject copy(DynamicObject stored, DynamicObjectType type, Set<String> fields) {
        DynamicObject o = new DynamicObject(type);
        for (Prop p : type.getProperties().values()) {
            if (fields != null && !"id".equals(p.name) && !fields.contains(p.name)
                && !(p.isCollection() && fields.stream().anyMatch(f -> !"id".equals(f)
                    && p.itemType.getProperties().containsKey(f) || f.startsWith(p.name + "."))))
                continue;
            if (!stored.values().containsKey(p.name))
                continue;
            Object v = stored.values().get(p.name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = new DynamicObjectCollection(p.itemType);
                for (DynamicObject row : (DynamicObjectCollection) v)
                    c.add(copy(row, p.itemType, null));
                v = c;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            o.values().put(p.name, v);
        }
        return o;
    }

    /** A base-data reference to entity/id, read from the store on first use. */
    public static DynamicObject ref(String entity, long id) {
        DynamicObjectType t = Meta.find(entity);
        if (t == null) {
            t = new DynamicObjectType(entity);
            t.addProp(new Prop(t, "id", "long", null, "fid", null));
        }
        return DynamicObject.ref(t, id);
    }

    /** Fills a base-data reference with the stored object's fields. */
    public static void fillRef(DynamicObject ref) {
        Object id = ref.values().get("id");
        DynamicObject s = stored(ref.getDataEntityType().getName(), id);
        if (s != null)
            ref.values().putAll(copy(s, ref.getDataEntityType(), null).values());
        ref.values().put("id", id);
    }

    /** The stored value of a field as a query sees it: defaults for absent values, ids for base data. */
    public static Object raw(DynamicObject o, Prop p) {
        Object v = o.values().get(p.name);
        if ("basedata".equals(p.type))
            return toLong(v);
        return v == null ? defaultValue(p.type) : v;
    }

    /** The value an absent field reads as: decimal 0, long/int 0, text " ", boolean false. */
    public static Object defaultValue(String type) {
        switch (type) {
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "text":
                return " ";
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public static long toLong(Object v) {
        if (v == null)
            return 0L;
        if (v instanceof Number)
            return ((Number) v).longValue();
        if (v instanceof DynamicObject)
            return toLong(((DynamicObject) v).getPkValue());
        if (v instanceof Boolean)
            return (Boolean) v ? 1L : 0L;
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** A value converted to the field's metadata type. */
    public static Object convert(Prop p, Object v) {
        if (v == null)
            return null;
        switch (p.type) {
            case "basedata":
                return v instanceof DynamicObject ? v : (Object) toLong(v);
            case "long":
                return toLong(v);
            case "int":
                return (int) toLong(v);
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
                return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
            case "text":
                return v.toString().isEmpty() ? " " : v.toString();
            default:
                return v;
        }
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    /** Records a written row: op is saved, inserted, updated or deleted. */
    public static synchronized void record(String entity, String op, Object id) {
        WRITTEN.computeIfAbsent(entity, k -> new LinkedHashMap<>()).computeIfAbsent(op, k -> new LinkedHashSet<>())
            .add(id);
    }

    /** Prints the rows the run wrote, per entity and kind of write, with their stored content. */
    public static synchronized void printWrites(PrintStream out) {
        for (Map.Entry<String, Map<String, Set<Object>>> e : WRITTEN.entrySet()) {
            for (Map.Entry<String, Set<Object>> op : e.getValue().entrySet()) {
                out.println(e.getKey() + " " + op.getKey() + ": " + op.getValue().size() + " row(s)");
                for (Object id : op.getValue()) {
                    DynamicObject s = "deleted".equals(op.getKey()) ? null : table(e.getKey()).get(toLong(id));
                    out.println("  " + (s == null ? String.valueOf(id)
                        : JSON.toJSONStringWithDateFormat(toMap(s), "yyyy-MM-dd HH:mm:ss",
                            SerializerFeature.WriteMapNullValue)));
                }
            }
        }
    }

    private static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> m = new TreeMap<>();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v)
                    rows.add(toMap(r));
                v = rows;
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            m.put(e.getKey(), v);
        }
        return m;
    }
}
