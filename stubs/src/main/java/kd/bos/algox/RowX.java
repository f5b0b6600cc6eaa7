// Stand-in for the platform's distributed data set API, written for this project: a row handed to and
// returned by the job functions, read and written by column index.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public void setValues(Object[] values) {
        System.arraycopy(values, 0, this.values, 0, Math.min(values.length, this.values.length));
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }

}
