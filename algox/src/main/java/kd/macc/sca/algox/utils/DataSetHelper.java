package kd.macc.sca.algox.utils;

import kd.bos.algo.DataSet;

public class DataSetHelper {

    /**
     * Union that matches the fields by name, not by position: dataSet2 is first brought into
     * dataSet1's field order, so it must hold all of dataSet1's fields.
     */
    public static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        // Fields that exist only in dataSet2 are dropped by the select.
        return dataSet1.union(dataSet2.select(dataSet1.getRowMeta().getFieldNames()));
    }
}
