// Stand-in for the platform's data set API, written for this project: one row of a data set, read by
// column index or (case-insensitive) name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        return toStr(values[index]);
    }

    public String getString(String field) {
        return getString(meta.getFieldIndex(field));
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public Long getLong(String field) {
        return getLong(meta.getFieldIndex(field));
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(values[index]);
    }

    public Integer getInteger(String field) {
        return getInteger(meta.getFieldIndex(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return toDecimal(values[index]);
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(meta.getFieldIndex(field));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convert(get(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    static String toStr(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    static BigDecimal toDecimal(Object v) {
        return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                : (BigDecimal) DataType.BigDecimalType.convert(v);
    }
}
