// Stand-in for the platform's distributed data set API, written for this project: a join of two job
// data sets, run through kd.bos.algo.JoinDataSet.
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

public class JoinDataSetX {
    private final DataSetX left;
    private final JoinDataSet join;

    JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
        this.left = left;
        this.join = left.data().join(right.data(), type);
    }

    public JoinDataSetX on(String leftField, String rightField) {
        join.on(leftField, rightField);
        return this;
    }

    /** Fields of either side, looked up on the left first. */
    public DataSetX select(String[] fields) {
        return new DataSetX(left.session, join.select(fields).finish());
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(left.session, join.select(leftFields, rightFields).finish());
    }
}
