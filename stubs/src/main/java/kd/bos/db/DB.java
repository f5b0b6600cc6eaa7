// Stand-in for the platform's database access, written for this project: raw SQL runs against the store (standin.Sql).
package kd.bos.db;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import standin.Sql;
import standin.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, Collections.singletonList(params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Sql.execute(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Sql.query(sql, params).toDataSet(algoKey);
    }

    public static long genLongId(String table) {
        return Store.newId();
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
