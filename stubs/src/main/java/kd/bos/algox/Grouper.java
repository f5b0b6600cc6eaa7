// Stand-in for the platform's distributed data set API, written for this project: a data set grouped
// by fields, for sum / max / min chains or a group function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.GroupbyDataSet;

public class Grouper {
    private final DataSetX source;
    private final String[] keys;
    /** The aggregates so far, as {function, field}; sum / max / min on a result add to them. */
    private final List<String[]> aggs;

    Grouper(DataSetX source, String[] keys) {
        this(source, keys, new ArrayList<>());
    }

    private Grouper(DataSetX source, String[] keys, List<String[]> aggs) {
        this.source = source;
        this.keys = keys;
        this.aggs = aggs;
    }

    /** The groups with the aggregates so far plus fn of field; the result keeps this grouping. */
    DataSetX aggregate(String fn, String field) {
        List<String[]> more = new ArrayList<>(aggs);
        more.add(new String[] {fn, field});
        GroupbyDataSet g = source.data().groupBy(keys);
        for (String[] a : more) {
            g = a[0].equals("sum") ? g.sum(a[1]) : a[0].equals("max") ? g.max(a[1]) : g.min(a[1]);
        }
        return new DataSetX(source.session, g.finish(), new Grouper(source, keys, more));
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
