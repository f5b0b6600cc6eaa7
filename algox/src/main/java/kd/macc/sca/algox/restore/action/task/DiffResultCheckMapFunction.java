/*
 * Row mapper for checking allocation results. It writes curractamt minus curramt into each row's
 * actamt field and keeps the source row layout.
 */
package kd.macc.sca.algox.restore.action.task;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffResultCheckMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		BigDecimal curramt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("curramt")));
		BigDecimal curractamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("curractamt")));
		// Nulls count as zero, so with curramt 100 and curractamt 120 actamt becomes 20, and if
		// curractamt is null it becomes -100.
		row.set(sourceRowMeta.getFieldIndex("actamt"), curractamt.subtract(curramt));
		return row;
	}

}
