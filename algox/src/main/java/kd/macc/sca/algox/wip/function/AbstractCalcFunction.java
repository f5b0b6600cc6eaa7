/*
 * Base of the grouped reduce functions of the work-in-process calculation. Subclasses name their
 * group fields and reduce each group, emitting rows with a single long id column.
 */
package kd.macc.sca.algox.wip.function;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 在产品计算函数：按分组字段逐组计算并保存单据，每张保存的单据输出一行（id）
 */
public abstract class AbstractCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    protected CalcDataArgs args;

    public void setArgs(CalcDataArgs args) {
        this.args = args;
    }

    public abstract String[] getGroupFields();

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new String[] { "id" }, new DataType[] { DataType.LongType });
    }

    /**
     * Looks up the field by name in the source row meta, so callers need no field positions.
     */
    protected Object get(RowX row, String field) {
        return row.get(getSourceRowMeta().getFieldIndex(field));
    }

    /**
     * A null value reads as 0; a non-numeric string throws NumberFormatException.
     */
    protected Long getLong(RowX row, String field) {
        Object value = get(row, field);
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    /**
     * A null value reads as zero.
     */
    protected BigDecimal getBigDecimal(RowX row, String field) {
        Object value = get(row, field);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
