// Stand-in for the platform's distributed data set API, written for this project: a data set of a job
// session. Each step runs at once on top of kd.bos.algo.DataSet; functions are called directly.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import standin.DataSetSql;

public class DataSetX {
    final JobSession session;
    private final DataSet data;
    /** For the result of groupBy(..).sum(..): the grouping, so that further sum / max / min extend it. */
    private final Grouper grouped;

    DataSetX(JobSession session, DataSet data) {
        this(session, data, null);
    }

    DataSetX(JobSession session, DataSet data, Grouper grouped) {
        this.session = session;
        this.data = data;
        this.grouped = grouped;
    }

    /** A fresh, unread data set over the rows. */
    DataSet data() {
        return new DataSet(data.getRowMeta(), data.rows());
    }

    private DataSetX with(DataSet ds) {
        return new DataSetX(session, ds);
    }

    public RowMeta getRowMeta() {
        return data.getRowMeta();
    }

    public DataSetX map(MapFunction function) {
        function.sourceRowMeta = getRowMeta();
        RowMeta result = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : data.rows()) {
            out.add(typed(result, function.map(new RowX(r.clone())).values()));
        }
        return with(new DataSet(result, out));
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        return reduceGroups(new String[0], function);
    }

    /** Calls the function once per group of equal keys (no keys: once for all rows, if any). */
    DataSetX reduceGroups(String[] keys, GroupReduceFunction function) {
        function.sourceRowMeta = getRowMeta();
        RowMeta result = function.getResultRowMeta();
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = getRowMeta().getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] r : data.rows()) {
            groups.computeIfAbsent(DataSetSql.key(r, idx), k -> new ArrayList<>()).add(new RowX(r.clone()));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<RowX> group : groups.values()) {
            function.reduce(group, row -> out.add(typed(result, row.values())));
        }
        return with(new DataSet(result, out));
    }

    private static Object[] typed(RowMeta meta, Object[] values) {
        Object[] n = new Object[meta.getFieldCount()];
        for (int i = 0; i < n.length && i < values.length; i++) {
            n[i] = meta.getDataType(i).convert(values[i]);
        }
        return n;
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields);
    }

    private DataSetX addAggregate(String fn, String field) {
        if (grouped == null) {
            throw new UnsupportedOperationException(fn + " needs a groupBy first");
        }
        return grouped.aggregate(fn, field);
    }

    public DataSetX sum(String field) {
        return addAggregate("sum", field);
    }

    public DataSetX max(String field) {
        return addAggregate("max", field);
    }

    public DataSetX min(String field) {
        return addAggregate("min", field);
    }

    public DataSetX filter(String condition) {
        return with(data().filter(condition));
    }

    public DataSetX select(String[] fields) {
        return with(data().select(fields));
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        return with(data().addFields(fields, values));
    }

    public DataSetX removeFields(String... fields) {
        return with(data().removeFields(fields));
    }

    public DataSetX distinct(String[] fields) {
        return with(data().distinct(fields));
    }

    public DataSetX orderBy(String[] fields) {
        return with(data().orderBy(fields));
    }

    public DataSetX union(DataSetX... others) {
        DataSet[] sets = new DataSet[others.length];
        for (int i = 0; i < others.length; i++) {
            sets[i] = others[i].data();
        }
        return with(data().union(sets));
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.LEFT);
    }

    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.RIGHT);
    }

    public void output(Output output) {
        if (output instanceof DataSetOutput) {
            session.register((DataSetOutput) output);
        }
        output.write(data());
    }
}
