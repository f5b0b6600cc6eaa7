// Stand-in for the platform's data set API, written for this project: creates data sets from rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.DataSetSql;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] r = rows.next();
            Object[] n = new Object[meta.getFieldCount()];
            for (int i = 0; i < n.length && i < r.length; i++) {
                n[i] = meta.getDataType(i).convert(r[i]);
            }
            list.add(n);
        }
        return new DataSet(meta, list);
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }

    /** The data set cached under id (stand-ins of other services put them in DataSetSql.CACHE). */
    public static CachedDataSet getCacheDataSet(String id) {
        DataSet ds = DataSetSql.CACHE.get(id);
        if (ds == null) {
            throw new AlgoException("No cached data set " + id);
        }
        return new CachedDataSet(ds);
    }
}
