/*
 * Spreads each current-period difference amount of a group over its rows in proportion to their
 * issued quantity, using a unit price derived from the group total.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 材料成本值计算分配
 */
public class DiffAllocPubMatAllocFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private DiffCalcDataArgs calcDataArgs = null;

	public DiffAllocPubMatAllocFunction(DiffCalcDataArgs calcDataArgs) {
		this.calcDataArgs = calcDataArgs;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector col) {

		List<RowX> listRows = Lists.newArrayList();
		for (RowX row : iterable) {
			listRows.add(row);
		}

		if (listRows.isEmpty()) {
			return;
		}

		// 列表中只有自身
		if (listRows.size() == 1) {
			// A lone row keeps its values, since there is no other row to share with.
			col.collect(listRows.get(0));
			return;
		}

		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			diffAmtAlloc(listRows, "curr" + field);
		}

		for (RowX row : listRows) {
			col.collect(row);
		}

	}

	private void diffAmtAlloc(List<RowX> listRows, String field) {

		int subAdjustAmtIndex = this.sourceRowMeta.getFieldIndex(field);

		// The first row carries the group's total quantity and the amount to split; its own value
		// in the field is overwritten in the loop like every other row's.
		BigDecimal totalQty = BigDecimalUtils
				.getBigDecimalOrZero(listRows.get(0).getBigDecimal(this.sourceRowMeta.getFieldIndex("totalqty")));
		BigDecimal totalAmt = BigDecimalUtils.getBigDecimalOrZero(listRows.get(0).getBigDecimal(subAdjustAmtIndex));
		if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}

		BigDecimal unitAmt = BigDecimal.ZERO;
		// With zero total quantity the unit price stays zero, every row gets zero, and the whole
		// amount lands on the remainder row.
		if (totalQty.compareTo(BigDecimal.ZERO) != 0) {
			// 单价
			unitAmt = totalAmt.divide(totalQty, this.calcDataArgs.getPricePrecision(), 4);

		}

		BigDecimal diffAmt = totalAmt;// 差异金额

		RowX maxRow = null;
		BigDecimal maxQty = BigDecimal.ZERO;

		for (RowX row : listRows) {
			// 领用数量,从0行列可以获取总数量
			BigDecimal qty = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("qty")));

			// 差异金额分摊
			if (maxRow == null || maxQty.compareTo(qty) < 0) {
				maxQty = qty;
				maxRow = row;
			}
			BigDecimal allocAmt = unitAmt.multiply(qty).setScale(this.calcDataArgs.getAmtPrecision(), 4);
			row.set(subAdjustAmtIndex, allocAmt);
			diffAmt = diffAmt.subtract(allocAmt);
		}

		// 处理分摊尾差
		if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
			// Adds the remainder (0.01 in the example) to that row, so the shares sum to the
			// original amount.
			maxRow.set(subAdjustAmtIndex, maxRow.getBigDecimal(subAdjustAmtIndex).add(diffAmt));
		}

	}

}
