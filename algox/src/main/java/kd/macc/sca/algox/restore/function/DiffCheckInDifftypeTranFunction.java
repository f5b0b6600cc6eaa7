/*
 * Expands each input row into per-type rows for the selected difference types, plus one ALL
 * summary row. For each selected code, getDiffTypeField gives the source column, and the target
 * column is that name prefixed with d; nulls count as zero. A type row is emitted only when either
 * of its amounts is nonzero. The ALL row sums the emitted types, unless no type was selected, in
 * which case it takes diff_all and ddiff_all directly.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 差异核对在途费用中内容转换
 */
public class DiffCheckInDifftypeTranFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	// 选择的在途费用类型
	private String[] difftypes;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	/**
	 * An empty array, or one whose first element is an empty string, means no type was chosen, and
	 * only the ALL row is produced per input row.
	 */
	public DiffCheckInDifftypeTranFunction(String[] difftypes) {
		this.difftypes = difftypes;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<RowX>(10);
		for (RowX row : iterable) {
			BigDecimal sumSrcAmt = BigDecimal.ZERO;
			BigDecimal sumTarAmt = BigDecimal.ZERO;
			// 在途费用类型
			for (String difftype : this.difftypes) {
				String field = this.getDiffTypeField(difftype);
				if (field != null) {
					BigDecimal srcamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
					BigDecimal taramt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("d"+field)));
					// Example: G with srcamt 10 and taramt 12 gives a G row with diffamt 2, and K
					// with 0 and 3 gives diffamt 3; a type with both amounts zero adds no row and
					// nothing to the sums.
					if (BigDecimal.ZERO.compareTo(srcamt) != 0 || BigDecimal.ZERO.compareTo(taramt) != 0) {
						RowX newRow = row.copy();
						sumSrcAmt = sumSrcAmt.add(srcamt);
						sumTarAmt = sumTarAmt.add(taramt);
						newRow.set(sourceRowMeta.getFieldIndex("difftype"), difftype);
						newRow.set(sourceRowMeta.getFieldIndex("taramt"), taramt);
						newRow.set(sourceRowMeta.getFieldIndex("srcamt"), srcamt);
						newRow.set(sourceRowMeta.getFieldIndex("diffamt"), taramt.subtract(srcamt));
						rows.add(newRow);
					}
				}
			}

			// 增加一个全体差异类型
			String difftype = "ALL";
			String field = this.getDiffTypeField(difftype);
			// 如果没有选择具体的类型，则明细只有一行全体类型金额合计
			if (this.difftypes.length == 0 || "".equals(this.difftypes[0])) {
				sumSrcAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
				sumTarAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("d"+field)));
			}
			// Emitted for every input row, even when all amounts are zero; with G and K from the
			// example above it carries srcamt 10, taramt 15 and diffamt 5, target minus source as
			// in the type rows.
			RowX newRow = row.copy();
			newRow.set(sourceRowMeta.getFieldIndex("difftype"), difftype);
			newRow.set(sourceRowMeta.getFieldIndex("srcamt"), sumSrcAmt);
			newRow.set(sourceRowMeta.getFieldIndex("taramt"), sumTarAmt);
			newRow.set(sourceRowMeta.getFieldIndex("diffamt"), sumTarAmt.subtract(sumSrcAmt));
			rows.add(newRow);
		}
		for (RowX row : rows) {
			collector.collect(row);
		}
	}

	/**
	 * Unknown codes return null and are skipped by reduce; ALL maps to the column used for the
	 * whole-row total.
	 */
	private String getDiffTypeField(String difftype) {
		String type = null;
		// 在途费用类型映射到对应的金额字段
		switch (difftype) {
		case "G":
			type = "diff_g";
			break;
		case "H":
			type = "diff_h";
			break;
		case "K":
			type = "diff_k";
			break;
		case "P":
			type = "diff_p";
			break;
		case "Q":
			type = "diff_q";
			break;
		case "R":
			type = "diff_r";
			break;
		case "M":
			type = "diff_m";
			break;
		case "S":
			type = "diff_s";
			break;
		case "T":
			type = "diff_t";
			break;
		case "C":
			type = "diff_c";
			break;
		case "X":
			type = "diff_x";
			break;
		case "W":
			type = "diff_w";
			break;
		case "Y":
			type = "diff_y";
			break;
		case "ALL":
			type = "diff_all";
			break;
		default:
			break;
		}

		return type;
	}
}
