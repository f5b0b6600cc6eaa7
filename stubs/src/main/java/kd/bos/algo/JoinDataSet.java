// Stand-in for the platform's data set API, written for this project: an inner, left or right join on
// equal fields (a null never matches), selecting fields of each side ("name", "name alias").
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.DataSetSql;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** Fields of either side, looked up on the left first. */
    public JoinDataSet select(String[] fields) {
        return select(fields, null);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<String> items = new ArrayList<>(leftFields == null ? new ArrayList<>() : java.util.Arrays.asList(leftFields));
        items.addAll(rightFields == null ? new ArrayList<>() : java.util.Arrays.asList(rightFields));
        for (String item : items) {
            String name = DataSetSql.item(item)[0];
            if (lm.getFieldIndex(name, false) < 0 && rm.getFieldIndex(name, false) < 0) {
                // an expression over fields of both sides: join all fields, then select the items
                List<String> both = new ArrayList<>(java.util.Arrays.asList(lm.getFieldNames()));
                for (String f : rm.getFieldNames()) {
                    if (lm.getFieldIndex(f, false) < 0) {
                        both.add(f);
                    }
                }
                JoinDataSet all = new JoinDataSet(left, right, type);
                all.on.addAll(on);
                return all.select(both.toArray(new String[0])).finish().select(items.toArray(new String[0]));
            }
        }
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = leftFields == null ? rm.getFieldNames() : rightFields != null ? rightFields : new String[0];
        Field[] fields = new Field[lf.length + rf.length];
        int[] idx = new int[fields.length];
        boolean[] fromLeft = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] item = DataSetSql.item(i < lf.length ? lf[i] : rf[i - lf.length]);
            fromLeft[i] = i < lf.length && (rightFields != null || lm.getFieldIndex(item[0], false) >= 0);
            RowMeta m = fromLeft[i] ? lm : rm;
            idx[i] = m.getFieldIndex(item[0]);
            fields[i] = new Field(item[1], m.getDataType(idx[i]));
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        boolean rightDriven = type == JoinType.RIGHT;
        List<Object[]> outer = rightDriven ? right.rows() : left.rows();
        Map<List<Object>, List<Object[]>> inner = new LinkedHashMap<>();
        for (Object[] r : rightDriven ? left.rows() : right.rows()) {
            List<Object> k = DataSetSql.key(r, rightDriven ? lk : rk);
            if (!k.contains(null)) {
                inner.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] o : outer) {
            List<Object[]> matches = inner.get(DataSetSql.key(o, rightDriven ? rk : lk));
            if (matches == null && type == JoinType.INNER) {
                continue;
            }
            for (Object[] m : matches == null ? java.util.Collections.singletonList((Object[]) null) : matches) {
                Object[] l = rightDriven ? m : o;
                Object[] r = rightDriven ? o : m;
                Object[] n = new Object[fields.length];
                for (int i = 0; i < n.length; i++) {
                    Object[] src = fromLeft[i] ? l : r;
                    n[i] = src == null ? null : src[idx[i]];
                }
                rows.add(n);
            }
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
