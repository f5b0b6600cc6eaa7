// Stand-in platform internals, written for this project: loading detached copies of stored objects.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Load {
    private Load() {
    }

    /** Copies of the stored objects with these ids (missing ones skipped), carrying only the named fields. */
    public static List<DynamicObject> byIds(DynamicObjectType type, Object[] ids, String fields) {
        Set<String> names = fields(fields);
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject s = Store.stored(type.getName(), id);
            if (s != null)
                out.add(Store.copy(s, type, names));
        }
        return out;
    }

    /** Copies of the stored objects that meet the filters, in the given order. */
    public static List<DynamicObject> byFilter(String entity, String fields, QFilter[] filters, String orderBy) {
        return byIds(Meta.type(entity), ids(entity, filters, orderBy, -1).toArray(), fields);
    }

    /** The distinct ids of the objects that meet the filters. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] r : Query.run(entity, "id", filters, orderBy, -1).rows)
            if (top < 0 || ids.size() < top)
                ids.add(r[0]);
        return new ArrayList<>(ids);
    }

    private static Set<String> fields(String fields) {
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*"))
            return null;
        Set<String> set = new HashSet<>();
        for (String f : fields.split(",")) {
            f = f.trim();
            set.add(f);
            set.add(f.split("\\.")[0]);
        }
        return set;
    }
}
