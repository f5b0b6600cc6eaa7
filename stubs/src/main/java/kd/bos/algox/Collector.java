// Stand-in for the platform's distributed data set API, written for this project: receives the rows a
// group function emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
