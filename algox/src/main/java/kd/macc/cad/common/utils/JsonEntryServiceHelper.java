package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;

/**
 * Queries of bills whose sub-entry rows are read flat, one result row per sub-entry row.
 */
public class JsonEntryServiceHelper {

    /**
     * Reads the fields of the entity, one row per row of the sub-entry at subEntryPath (rows
     * above it without a sub-entry row give none), into the session.
     */
    public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entityName, String selectFields,
            String subEntryPath, QFilter[] filters, JobSession session) {
        // The filters are copied, so the added sub-entry condition never changes the caller's
        // array.
        List<QFilter> allFilters = new ArrayList<>(Arrays.asList(filters));
        allFilters.add(new QFilter(subEntryPath + ".id", ">", 0L));
        return session.fromInput(new OrmInput(algoKey, entityName, selectFields, allFilters.toArray(new QFilter[0])));
    }

    /**
     * The same query; the flag does not change which rows are read.
     */
    public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entityName, String selectFields,
            String subEntryPath, QFilter[] filters, JobSession session, boolean flag) {
        return queryJsonSubEntryDataSetX(algoKey, entityName, selectFields, subEntryPath, filters, session);
    }
}
