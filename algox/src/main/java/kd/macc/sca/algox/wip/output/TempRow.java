/*
 * Copies every field of a dataset row into a map keyed by lower-cased field name, so the values
 * stay readable after iteration and lookups ignore case.
 */
package kd.macc.sca.algox.wip.output;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 数据集行的副本，数据集遍历结束后仍可读取
 */
public class TempRow {

    private final Map<String, Object> values = new HashMap<>(16);

    public TempRow(Row row) {
        RowMeta rowMeta = row.getRowMeta();
        for (String field : rowMeta.getFieldNames()) {
            values.put(field.toLowerCase(), row.get(field));
        }
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        if (value == null) {
            // A missing field or a null value reads as zero; other values that are not BigDecimal
            // are parsed from their string form.
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
