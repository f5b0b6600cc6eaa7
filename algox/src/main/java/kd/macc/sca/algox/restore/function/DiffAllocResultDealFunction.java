/*
 * Turns each group into settled rows plus one quantity adjustment row. The first row's start,
 * current, completed and end quantities and its element ids are placed on a new type 5 row. Every
 * original row then moves its completed values into the total fields and has its quantities
 * zeroed. Original rows are emitted first and the adjustment row last.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 生成数量调整行，并将完工字段写入合计字段、数量清零
 *
 */
public class DiffAllocResultDealFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		List<RowX> rows = Lists.newArrayList();

		BigDecimal startqty = BigDecimal.ZERO; // 数量( 期初)
		BigDecimal currqty = BigDecimal.ZERO; // 数量( 本期投入)
		BigDecimal compqty = BigDecimal.ZERO; // 数量( 调整)
		BigDecimal endqty = BigDecimal.ZERO; // 数量( 期末)
		Long elementId = 0L;
		Long subelementId = 0L;

		int i = 0;
		for (RowX row : iterable) {
			// Only the first row's quantities and element ids are read; rows of a group are
			// expected to share them.
			if (i == 0) {
				startqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("startqty")));
				currqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("currqty")));
				compqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("compqty")));
				endqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("endqty")));
				elementId = row.getLong(this.sourceRowMeta.getFieldIndex("element"));
				subelementId = row.getLong(this.sourceRowMeta.getFieldIndex("subelement"));
			}

			rows.add(row);
			i++;
		}

		// 数量调整行
		RowX compRow = null;
		if (!rows.isEmpty()) {
			// Built from the first row before the loop below rewrites it, with quantities set from
			// the values read earlier. totalqty takes the completed quantity, and element and
			// subelement fill costelement and costsubelement.
			compRow = rows.get(0).copy();
			compRow.set(this.sourceRowMeta.getFieldIndex("type"), "5"); // "数量调整行"
			compRow.set(this.sourceRowMeta.getFieldIndex("startqty"), startqty);
			compRow.set(this.sourceRowMeta.getFieldIndex("currqty"), currqty);
			compRow.set(this.sourceRowMeta.getFieldIndex("compqty"), compqty);
			compRow.set(this.sourceRowMeta.getFieldIndex("endqty"), endqty);
			compRow.set(this.sourceRowMeta.getFieldIndex("totalqty"), compqty);
			compRow.set(this.sourceRowMeta.getFieldIndex("costelement"), elementId);
			compRow.set(this.sourceRowMeta.getFieldIndex("costsubelement"), subelementId);

		}

		for (RowX row : rows) {
			// 完工字段写入合计字段
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				// Each difference field's completed value becomes its total, as compamt does for
				// totalamt; the quantities are then cleared, so only the adjustment row carries
				// them.
				row.set(this.sourceRowMeta.getFieldIndex("total" + field),
						row.getBigDecimal(this.sourceRowMeta.getFieldIndex("comp" + field)));
			}
			row.set(this.sourceRowMeta.getFieldIndex("totalamt"),
					row.getBigDecimal(this.sourceRowMeta.getFieldIndex("compamt")));

			row.set(this.sourceRowMeta.getFieldIndex("startqty"), BigDecimal.ZERO); // 数量(
																					// 期初)
			row.set(this.sourceRowMeta.getFieldIndex("currqty"), BigDecimal.ZERO); // 数量(
																					// 本期投入)
			row.set(this.sourceRowMeta.getFieldIndex("compqty"), BigDecimal.ZERO); // 数量(
																					// 调整)
			row.set(this.sourceRowMeta.getFieldIndex("endqty"), BigDecimal.ZERO); // 数量(
																					// 期末)
			row.set(this.sourceRowMeta.getFieldIndex("totalqty"), BigDecimal.ZERO); // 数量(
																					// 总计)

		}

		for (RowX row : rows) {
			collector.collect(row);
		}

		// Null only when the group was empty.
		if (compRow != null) {
			collector.collect(compRow);
		}

	}

}
