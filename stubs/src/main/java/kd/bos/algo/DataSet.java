// Stand-in for the platform's data set API, written for this project: rows plus a RowMeta. Reading the
// rows (iteration) consumes them; the operations build new data sets from the unread rows. Expression
// operations run through standin.DataSetSql (H2), the others are plain Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import standin.DataSetSql;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    /** A data set over rows laid out as meta says (stand-in internals; code uses Algo.createDataSet). */
    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The unread rows, without consuming them (stand-in internals). */
    public List<Object[]> rows() {
        return rows.subList(pos, rows.size());
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] r : rows()) {
            copy.add(r.clone());
        }
        return new DataSet(meta, copy);
    }

    /** Number of rows with a non-null value of field (distinct values when distinct). */
    public int count(String field, boolean distinct) {
        int idx = meta.getFieldIndex(field);
        List<Object> values = new ArrayList<>();
        for (Object[] r : rows()) {
            if (r[idx] != null) {
                values.add(r[idx]);
            }
        }
        return distinct ? new LinkedHashSet<>(values).size() : values.size();
    }

    public DataSet select(String fields) {
        return select(DataSetSql.splitItems(fields));
    }

    public DataSet select(String[] fields) {
        List<String[]> items = new ArrayList<>();
        for (String f : fields) {
            items.add(DataSetSql.item(f));
        }
        return select(items);
    }

    private DataSet select(List<String[]> items) {
        // Plain columns (renamed or not) are copied in Java, keeping values and types as they are.
        int[] idx = new int[items.size()];
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(items.get(i)[0].trim(), false);
            if (idx[i] < 0) {
                return DataSetSql.select(this, items, null, false);
            }
            fields[i] = new Field(items.get(i)[1], meta.getField(idx[i]).getDataType());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] n = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                n[i] = r[idx[i]];
            }
            out.add(n);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet executeSql(String sql) {
        return DataSetSql.query(this, sql);
    }

    public DataSet filter(String condition) {
        return pick(DataSetSql.rowNumbers(this, condition, null));
    }

    public DataSet where(String condition) {
        return filter(condition);
    }

    public DataSet orderBy(String[] fields) {
        return pick(DataSetSql.rowNumbers(this, null, String.join(",", fields)));
    }

    private DataSet pick(List<Integer> numbers) {
        List<Object[]> all = rows();
        List<Object[]> out = new ArrayList<>();
        for (int n : numbers) {
            out.add(all.get(n));
        }
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        return distinct(meta.getFieldNames());
    }

    /** The first row of each set of rows with equal values of fields. */
    public DataSet distinct(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
        }
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (seen.add(DataSetSql.key(r, idx))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expression, String alias) {
        List<String[]> items = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            items.add(new String[] {name, name});
        }
        items.add(new String[] {expression, alias});
        DataSet computed = DataSetSql.select(this, items, null, false);
        // The existing columns keep their values; only the new ones come from H2.
        List<Object[]> all = rows();
        List<Object[]> out = new ArrayList<>();
        for (int r = 0; r < all.size(); r++) {
            Object[] n = computed.rows.get(r);
            System.arraycopy(all.get(r), 0, n, 0, meta.getFieldCount());
            out.add(n);
        }
        return new DataSet(computed.meta, out);
    }

    public DataSet addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, meta.getFieldCount(), fields.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] n = Arrays.copyOf(r, all.length);
            for (int i = 0; i < fields.length; i++) {
                n[meta.getFieldCount() + i] = fields[i].getDataType().convert(values[i]);
            }
            out.add(n);
        }
        return new DataSet(new RowMeta(all), out);
    }

    public DataSet removeFields(String... fields) {
        List<String> keep = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            if (Arrays.stream(fields).noneMatch(name::equalsIgnoreCase)) {
                keep.add(name);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    /**
     * Appends the rows of the others by position. The columns are named as in this data set; a numeric
     * column takes the widest numeric type of the sets (0 as qty unioned with decimal quantities).
     */
    public DataSet union(DataSet... others) {
        Field[] fields = meta.getFields();
        List<DataType> order = Arrays.asList(DataType.IntegerType, DataType.LongType, DataType.DoubleType,
                DataType.BigDecimalType);
        for (DataSet o : others) {
            for (int i = 0; i < fields.length && i < o.meta.getFieldCount(); i++) {
                int mine = order.indexOf(fields[i].getDataType());
                int theirs = order.indexOf(o.meta.getDataType(i));
                if (mine >= 0 && theirs > mine) {
                    fields[i] = new Field(fields[i].getName(), o.meta.getDataType(i));
                }
            }
        }
        RowMeta unionMeta = new RowMeta(fields);
        List<Object[]> out = new ArrayList<>();
        List<List<Object[]>> parts = new ArrayList<>();
        parts.add(rows());
        for (DataSet o : others) {
            parts.add(o.rows());
        }
        for (List<Object[]> part : parts) {
            for (Object[] r : part) {
                Object[] n = new Object[fields.length];
                for (int i = 0; i < n.length && i < r.length; i++) {
                    n[i] = fields[i].getDataType().convert(r[i]);
                }
                out.add(n);
            }
        }
        return new DataSet(unionMeta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : rows()) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
