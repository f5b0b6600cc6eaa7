// Stand-in for the platform's data set API, written for this project: an output that drops the rows.
package kd.bos.algo.output;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;

public class IgnoreOutput implements Output {
    @Override
    public void write(DataSet rows) {
    }
}
