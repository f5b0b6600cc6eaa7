// Stand-in for the platform's distributed data set API, written for this project: a row-by-row
// function; the session sets sourceRowMeta (the input columns) before calling it.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;
    protected RowMeta sourceRowMeta;

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);
}
