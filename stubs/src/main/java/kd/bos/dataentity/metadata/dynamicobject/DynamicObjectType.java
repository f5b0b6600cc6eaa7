// Stand-in for the platform's dynamic object type, written for this project.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Prop;

public class DynamicObjectType implements IDataEntityType {
    protected final String name;
    /** field name -> property; a name differing only in case finds the field too (the code mixes "treePath"/"treepath") */
    protected final Map<String, Prop> props = new LinkedHashMap<String, Prop>() {
        @Override
        public Prop get(Object key) {
            Prop p = super.get(key);
            if (p != null || !(key instanceof String))
                return p;
            for (Map.Entry<String, Prop> e : entrySet()) {
                if (e.getKey().equalsIgnoreCase((String) key))
                    return e.getValue();
            }
            return null;
        }
    };
    /** owner of an entry row type, null for a main entity */
    public DynamicObjectType parent;
    /** physical table and key columns, used by raw SQL and ORM-mapped classes */
    public String table, keyColumn, parentColumn;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Prop> getProperties() {
        return props;
    }

    /** The field of this name on this type or, failing that, on its entries. */
    public Prop findProperty(String name) {
        Prop p = props.get(name);
        if (p != null)
            return p;
        for (Prop c : props.values()) {
            if (c.itemType != null && "entry".equals(c.type) && (p = c.itemType.findProperty(name)) != null)
                return p;
        }
        return null;
    }

    public void addProp(Prop p) {
        props.put(p.name, p);
    }
}
