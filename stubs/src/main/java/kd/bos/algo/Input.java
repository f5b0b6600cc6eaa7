// Stand-in for the platform's data set API, written for this project: a source of rows for a job session.
package kd.bos.algo;

public interface Input {
    /** The rows of this input as a data set. */
    DataSet read();
}
