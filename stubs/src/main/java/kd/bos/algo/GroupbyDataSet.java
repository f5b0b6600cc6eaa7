// Stand-in for the platform's data set API, written for this project: group by fields (none: one
// group of all rows, which gives one row even for no input) with sum / max / min per field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.DataSetSql;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(new String[] {"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new String[] {"max", field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggs.add(new String[] {"min", field});
        return this;
    }

    /** Output column pickField: its value in the row of the group with the largest field. */
    public GroupbyDataSet maxP(String field, String pickField) {
        aggs.add(new String[] {"maxP", field, pickField});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[keys.length];
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
            fields[i] = new Field(keys[i], meta.getDataType(keyIdx[i]));
        }
        int[] aggIdx = new int[aggs.size()];
        int[] pickIdx = new int[aggs.size()];
        for (int i = 0; i < aggIdx.length; i++) {
            String[] agg = aggs.get(i);
            aggIdx[i] = meta.getFieldIndex(agg[1]);
            pickIdx[i] = agg.length > 2 ? meta.getFieldIndex(agg[2]) : aggIdx[i];
            fields[keys.length + i] = new Field(agg[agg.length - 1], meta.getDataType(pickIdx[i]));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        if (keys.length == 0) {
            groups.put(List.of(), new Object[fields.length]);
        }
        for (Object[] r : source.rows()) {
            Object[] out = groups.computeIfAbsent(DataSetSql.key(r, keyIdx), k -> {
                Object[] n = new Object[fields.length];
                for (int i = 0; i < keyIdx.length; i++) {
                    n[i] = r[keyIdx[i]];
                }
                return n;
            });
            for (int i = 0; i < aggIdx.length; i++) {
                String fn = aggs.get(i)[0];
                Object acc = out[keys.length + i];
                if (!fn.equals("maxP")) {
                    out[keys.length + i] = aggregate(fn, acc, r[aggIdx[i]]);
                } else if (acc == null || aggregate("max", ((Object[]) acc)[0], r[aggIdx[i]]) != ((Object[]) acc)[0]) {
                    // Kept as {largest value, picked value} until the end.
                    out[keys.length + i] = new Object[] {r[aggIdx[i]], r[pickIdx[i]]};
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : groups.values()) {
            for (int i = keys.length; i < r.length; i++) {
                Object v = r[i] instanceof Object[] ? ((Object[]) r[i])[1] : r[i];
                r[i] = fields[i].getDataType().convert(v);
            }
            rows.add(r);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(String fn, Object acc, Object v) {
        if (v == null) {
            return acc;
        }
        if (acc == null) {
            return fn.equals("sum") ? Row.toDecimal(v) : v;
        }
        if (fn.equals("sum")) {
            return ((BigDecimal) acc).add(Row.toDecimal(v));
        }
        int c = acc instanceof Number && v instanceof Number ? Row.toDecimal(acc).compareTo(Row.toDecimal(v))
                : ((Comparable) acc).compareTo(v);
        return fn.equals("max") == c < 0 ? v : acc;
    }
}
