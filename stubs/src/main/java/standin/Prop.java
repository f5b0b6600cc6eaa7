// Stand-in platform internals, written for this project: one field of an entity's metadata.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty {
    /** text, long, int, decimal, boolean, date, basedata, mulbasedata, entry */
    public final String name, type, ref, column, table;
    public final DynamicObjectType parent;
    /** row type of an entry or of a multi-select base-data field */
    public DynamicObjectType itemType;

    public Prop(DynamicObjectType parent, String name, String type, String ref, String column, String table) {
        this.parent = parent;
        this.name = name;
        this.type = type;
        this.ref = ref;
        this.column = column;
        this.table = table;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    public String getName() {
        return name;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
