/*
 * Splits a parent's standard amount over its child rows using each child's standard cost, and
 * assigns any rounding remainder to one row.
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
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 按子项标准成本分摊标准金额
 */
public class DiffAllocMatBillStdCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private  DiffCalcDataArgs calcDataArgs;



	public DiffAllocMatBillStdCalcFunction(DiffCalcDataArgs calcDataArgs) {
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
		dataDeal(listRows);
		for (RowX row : listRows) {
			col.collect(row);
		}

	}

	/**
	 * 处理标准金额分摊
	 * 
	 * @param listRows
	 *            listRows
	 */
	private void dataDeal(List<RowX> listRows) {

		// Parent standard amount and quantity come from the first row, so every row of the group
		// must carry the same parent values, and the group must hold at least one row.
		BigDecimal standardamt = BigDecimalUtils
				.getBigDecimalOrZero(listRows.get(0).getBigDecimal(this.sourceRowMeta.getFieldIndex("standardamt")));
		BigDecimal qty = BigDecimalUtils
				.getBigDecimalOrZero(listRows.get(0).getBigDecimal(this.sourceRowMeta.getFieldIndex("qty")));
		RowX maxRow = null;
		BigDecimal maxAmt = BigDecimal.ZERO;

		for (RowX row : listRows) {
			BigDecimal substandardcost = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("substandardcost")));
			// Tracks the row with the highest child standard cost; ties keep the earlier row.
			if (maxRow == null || maxAmt.compareTo(substandardcost) < 0) {
				maxRow = row;
				maxAmt = substandardcost;
			}

			// 标准金额=数量*子项标准成本单价
			BigDecimal substandardamt = qty.multiply(substandardcost).setScale(this.calcDataArgs.getAmtPrecision(), 4);
			// 剩余金额=父对象标准金额-已分摊标准金额
			standardamt = standardamt.subtract(substandardamt);

			row.set(this.sourceRowMeta.getFieldIndex("substandardamt"), substandardamt);

		}

		// 处理尾差
		if (maxRow != null && standardamt.compareTo(BigDecimal.ZERO) != 0) {
			maxRow.set(this.sourceRowMeta.getFieldIndex("substandardamt"),
					standardamt.add(maxRow.getBigDecimal(this.sourceRowMeta.getFieldIndex("substandardamt"))));
		}

	}

}
