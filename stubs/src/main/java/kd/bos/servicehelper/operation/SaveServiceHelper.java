// Stand-in for the platform's save service, written for this project: merges saved objects into the store (fields an
// object does not carry stay as stored).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Orm;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs)
            Store.save(o);
        return objs;
    }

    /** Dynamic objects of the type, or objects of an ORM-mapped class. */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        if (type instanceof Orm.Type) {
            Orm.save((Orm.Type) type, objs);
            return objs;
        }
        for (Object o : objs)
            Store.save((DynamicObject) o);
        return objs;
    }

    public static void update(DynamicObject... objs) {
        save(objs);
    }
}
