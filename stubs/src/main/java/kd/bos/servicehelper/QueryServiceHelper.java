// Stand-in for the platform's query service, written for this project: runs through standin.Query over the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Load;
import standin.Query;

/**
 * Each query form ends in standin.Query or standin.Load over the store: collection queries drop
 * algoKey, queryOne asks for one row, and exists asks Load for at most one id.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.run(entity, fields, filters, orderBy, -1).toCollection(entity);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy) {
        return query(entity, fields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection c = Query.run(entity, fields, filters, null, 1).toCollection(entity);
        return c.isEmpty() ? null : c.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
        int top) {
        return Query.run(entity, fields, filters, orderBy, top).toDataSet(algoKey);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Load.ids(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object id) {
        return exists(entity, new QFilter("id", "=", id).toArray());
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return Load.ids(entity, filters, orderBy, top);
    }
}
