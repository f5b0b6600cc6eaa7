// Stand-in for the platform's data set API, written for this project: a data set kept in the cache.
package kd.bos.algo;

public class CachedDataSet {
    private final DataSet data;

    CachedDataSet(DataSet data) {
        this.data = data;
    }

    /** A new data set over the cached rows; the cache keeps them for further reads. */
    public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
        return data.copy();
    }
}
