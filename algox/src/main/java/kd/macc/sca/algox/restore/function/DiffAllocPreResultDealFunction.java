/*
 * Folds quantity adjustment rows (type 5, like those DiffAllocResultDealFunction emits) into the
 * group's other rows. Their startqty values are summed and written onto every remaining row, and
 * the type 5 rows themselves are dropped from the output.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 汇总数量调整行的期初数量，写回其余行
 *
 */
public class DiffAllocPreResultDealFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;



	@Override
	public RowMeta getResultRowMeta() {

		return this.sourceRowMeta;

	}



	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		List<RowX> rows = Lists.newArrayList();

		BigDecimal startqty = BigDecimal.ZERO; // 数量( 期初)(成品)

		for (RowX row : iterable) {

			if ("5".equals(row.getString(this.sourceRowMeta.getFieldIndex("type")))) { // 成品数量调整行
				startqty = startqty.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("startqty"))));
			}else {
				rows.add(row);
			}

		}

		if (!rows.isEmpty()) {
			for (RowX row : rows) {
				// 成品数量替换
				row.set(this.sourceRowMeta.getFieldIndex("startqty"), startqty);
			}
		}

		for (RowX row : rows) {
			collector.collect(row);
		}

	}

}
