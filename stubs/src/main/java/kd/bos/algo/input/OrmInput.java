// Stand-in for the platform's data set API, written for this project: a query of the store as a job
// input, read through QueryServiceHelper.queryDataSet.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    /** The same query, its columns in the order of the given row meta. */
    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this(algoKey, entityName, selectFields, filters);
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
        return rowMeta == null ? ds : ds.select(rowMeta.getFieldNames());
    }
}
