// Stand-in for the platform's distributed data set API, written for this project: a job session. The
// stand-in runs every step at once in this process; commit has nothing left to run.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    private final Map<String, DataSetOutput> outputs = new HashMap<>();

    JobSession() {
    }

    /** The rows of the inputs, one after the other (by position, with the columns of the first). */
    public DataSetX fromInput(Input... inputs) {
        DataSet ds = inputs[0].read();
        for (int i = 1; i < inputs.length; i++) {
            ds = ds.union(inputs[i].read());
        }
        return new DataSetX(this, ds);
    }

    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        DataSetOutput output = outputs.get(outputId);
        if (output == null || output.result() == null) {
            throw new AlgoException("Nothing was written to output " + outputId);
        }
        return output.result().copy();
    }

    void register(DataSetOutput output) {
        outputs.put(output.getId(), output);
    }
}
