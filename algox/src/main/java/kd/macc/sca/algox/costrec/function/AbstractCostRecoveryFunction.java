/*
 * Base for the cost recovery group-reduce functions, which read and write row fields by name
 * through the row meta so one function can run on data sets lacking some fields. A missing or null
 * field reads as 0, 0L or null, and a write to a missing field is dropped. The result meta is the
 * input meta, so subclasses update rows in place and collect them.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 成本还原分组函数基类：按字段名取值（不同路径的字段不尽相同），空值按0处理
 */
public abstract class AbstractCostRecoveryFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /** 比例、单耗的小数位 */
    protected static final int RATE_SCALE = 10;

    protected RowMeta srcMeta;

    @Override
    public RowMeta getResultRowMeta() {
        return meta();
    }

    /**
     * A meta passed to the subclass constructor wins over the source meta the framework supplies.
     */
    protected RowMeta meta() {
        return srcMeta != null ? srcMeta : sourceRowMeta;
    }

    /** 字段不存在时返回 -1 */
    protected int idx(String field) {
        return meta().getFieldIndex(field, false);
    }

    protected BigDecimal dec(RowX row, String field) {
        int i = idx(field);
        Object v = i < 0 ? null : row.get(i);
        // Values that are not BigDecimal are converted through toString; for example, Long 5
        // becomes 5.
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    protected long lng(RowX row, String field) {
        int i = idx(field);
        Object v = i < 0 ? null : row.get(i);
        // The value is cast to Number, so a non-numeric field value throws here.
        return v == null ? 0L : ((Number) v).longValue();
    }

    protected int integer(RowX row, String field) {
        return (int) lng(row, field);
    }

    protected String str(RowX row, String field) {
        int i = idx(field);
        Object v = i < 0 ? null : row.get(i);
        return v == null ? null : v.toString();
    }

    /** 字段不存在时不赋值；整数按原值的类型（Integer/Long）写回 */
    protected void set(RowX row, String field, Object value) {
        int i = idx(field);
        if (i < 0) {
            return;
        }
        // Matching the existing value's type keeps the column type; writing Integer 3 into a Long
        // column stores 3L. Narrowing a Long to int drops the high bits.
        Object old = row.get(i);
        if (old instanceof Long && value instanceof Integer) {
            value = ((Integer) value).longValue();
        } else if (old instanceof Integer && value instanceof Long) {
            value = ((Long) value).intValue();
        }
        row.set(i, value);
    }

    /** 除数为0时返回0 */
    protected static BigDecimal div(BigDecimal a, BigDecimal b) {
        // Example: div(1, 3) gives 0.3333333333.
        return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, RATE_SCALE, RoundingMode.HALF_UP);
    }

    /** 物料@版本@辅助属性 */
    protected String matKey(RowX row) {
        // Missing fields give 0 in the key, for example "100@0@0".
        return lng(row, "materialId") + "@" + lng(row, "materialVerId") + "@" + lng(row, "materialAuxPropId");
    }
}
