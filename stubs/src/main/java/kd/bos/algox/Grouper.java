// Stand-in for the platform's distributed data set API, written for this project: a data set grouped
// by fields, for sum / max / min chains or a group function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

public class Grouper {
    private final DataSetX source;
    private final String[] keys;

    Grouper(DataSetX source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private DataSetX aggregate(String fn, String field) {
        List<String[]> aggs = new ArrayList<>();
        aggs.add(new String[] {fn, field});
        return source.aggregate(keys, aggs);
    }

    public DataSetX sum(String field) {
        return aggregate("sum", field);
    }

    public DataSetX max(String field) {
        return aggregate("max", field);
    }

    public DataSetX min(String field) {
        return aggregate("min", field);
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        return source.reduceGroups(keys, function);
    }
}
