// Stand-in for the platform's data set API, written for this project: keeps the rows a job writes so
// that JobSession.readDataSet(getId()) returns them.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetOutput implements Output {
    private final String id = UUID.randomUUID().toString();
    private DataSet result;

    /** The columns are those of the data set written here, as the callers pass them. */
    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }

    @Override
    public void write(DataSet rows) {
        result = new DataSet(rows.getRowMeta(), rows.rows());
    }

    /** The rows written here (stand-in internals, read by JobSession). */
    public DataSet result() {
        return result;
    }
}
