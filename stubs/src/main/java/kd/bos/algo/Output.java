// Stand-in for the platform's data set API, written for this project: where a job session writes rows.
package kd.bos.algo;

public interface Output {
    /** Receives the rows of the data set that is written here. */
    void write(DataSet rows);
}
