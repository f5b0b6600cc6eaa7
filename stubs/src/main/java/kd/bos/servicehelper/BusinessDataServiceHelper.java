// Stand-in for the platform's business data loading service, written for this project: detached copies of stored objects.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Load;
import standin.Meta;
import standin.Orm;

/**
 * Keeps no cache: each FromCache method reads the in-memory store through Load just as the
 * matching uncached load does, whereas the platform's FromCache loads are served from its cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Load.byIds(Meta.type(entity), Load.ids(entity, filters, orderBy, top).toArray(), fields)
            .toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return Load.byIds(type, ids, null).toArray(new DynamicObject[0]);
    }

    /** Objects of an ORM-mapped class. */
    public static Object[] load(Object[] ids, IDataEntityType type) {
        return type instanceof DynamicObjectType ? load(ids, (DynamicObjectType) type) : Orm.load((Orm.Type) type, ids);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        return map(Load.byIds(Meta.type(entity), ids, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return map(Load.byFilter(entity, null, filters, null));
    }

    private static Map<Object, DynamicObject> map(List<DynamicObject> list) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : list)
            m.put(o.getPkValue(), o);
        return m;
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return loadSingle(id, entity, null);
    }

    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        List<DynamicObject> list = Load.byIds(Meta.type(entity), new Object[] {id}, fields);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        List<DynamicObject> list = Load.byIds(type, new Object[] {id}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> list = Load.byFilter(entity, fields, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return loadSingle(id, entity, null);
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity, String fields) {
        return loadSingle(id, entity, fields);
    }

    public static DynamicObject loadSingleFromCache(Object id, DynamicObjectType type) {
        return loadSingle(id, type);
    }
}
