// Stand-in for the platform's dynamic object, written for this project. Values are kept by field
// name; a field never set or loaded reads as its type's default. Base-data fields may hold the
// referenced id, which is turned into a reference object (read from the store) on first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Prop;
import standin.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** a base-data reference that holds only its id until another field is read */
    private boolean stub;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A base-data reference to the stored object with this id (standin internal). */
    public static DynamicObject ref(DynamicObjectType type, Object id) {
        DynamicObject o = new DynamicObject(type);
        o.values.put("id", id);
        o.stub = true;
        return o;
    }

    /** The fields loaded or set on this object (standin internal). */
    public Map<String, Object> values() {
        if (stub) {
            stub = false;
            Store.fillRef(this);
        }
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Prop p = type.getProperties().get("id");
        return p == null || values.get("id") != null ? values.get("id") : value(p);
    }

    public Object get(String name) {
        Prop p = type.getProperties().get(name);
        if (p != null)
            return value(p);
        if (name.endsWith("_id") && (p = type.getProperties().get(name.substring(0, name.length() - 3))) != null
            && "basedata".equals(p.type)) {
            Object v = value(p);
            return v == null ? 0L : ((DynamicObject) v).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object v = get(name.substring(0, dot));
            return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }

    private Object value(Prop p) {
        Map<String, Object> vals = "id".equals(p.name) ? values : values();
        Object v = vals.get(p.name);
        if (v == null && !vals.containsKey(p.name)) {
            if (!p.isCollection())
                return Store.defaultValue(p.type);
            v = new DynamicObjectCollection(p.itemType);
            vals.put(p.name, v);
        }
        if ("basedata".equals(p.type) && v != null && !(v instanceof DynamicObject)) {
            long id = Store.toLong(v);
            v = id == 0 ? null : Store.ref(p.ref, id);
            vals.put(p.name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        Prop p = type.getProperties().get(name);
        if (p == null && name.endsWith("_id"))
            p = type.getProperties().get(name.substring(0, name.length() - 3));
        if (p == null)
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        values().put(p.name, Store.convert(p, value));
    }

    public long getLong(String name) {
        return Store.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Store.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String toString() {
        return type.getName() + values;
    }
}
