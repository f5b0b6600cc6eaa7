/*
 * Fills in, for each column prefix, a report row's unit price, actual unit cost and difference
 * total. map() first decides whether the row is a detail row. Then, for each prefix, it divides
 * the amount and the actual cost amount by the product quantity and adds up the ten difference
 * columns. The public constructor uses curr and comp; the package-private one lets a subclass pass
 * its own prefixes.
 */
package kd.macc.sca.algox.report.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.report.args.OutlayCostsCompNewQueryArgs;

/**
 * 费用成本对比报表：计算本期投入、本期完工的单位成本和差异合计。
 * 单价 = 金额 / 产品数量（单价精度），实际单位成本 = 实际成本金额 / 产品数量；
 * 差异合计 = 各差异金额之和（金额精度）。
 * 产品数量：汇总行、小计行、合计行取行上的 *qtys，明细行取所属分组的产品数量 tmp*qtys。
 */
public class OutlayCostsCalcUnitCostFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The difference columns that the report shows; their sum is the difference total.
     */
    private static final String[] DIFF_FIELDS = {"diffqty", "madediff", "madeupamt", "unjoindiffamt", "stdcostupamt", "orddiff",
            "invoicediff", "feediff", "falldiff", "otherdiff"};

    /**
     * A row is a detail row only when every one of these flags present in rowMeta is 0; a flag
     * absent from rowMeta counts as 0.
     */
    private static final String[] SUM_ROW_FLAGS = {"issumrow", "periodsumrow", "ccsumrow", "totalsumrow"};

    private final RowMeta rowMeta;
    private final OutlayCostsCompNewQueryArgs args;
    private final String[] prefixes;

    public OutlayCostsCalcUnitCostFunction(RowMeta rowMeta, OutlayCostsCompNewQueryArgs args) {
        this(rowMeta, args, new String[] {"curr", "comp"});
    }

    OutlayCostsCalcUnitCostFunction(RowMeta rowMeta, OutlayCostsCompNewQueryArgs args, String[] prefixes) {
        this.rowMeta = rowMeta;
        this.args = args;
        this.prefixes = prefixes;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        boolean detailRow = isDetailRow(row);
        for (String pre : prefixes) {
            // Example: prefix curr reads tmpcurrqtys on a detail row and currqtys on a sum row.
            BigDecimal qty = get(row, detailRow ? "tmp" + pre + "qtys" : pre + "qtys");
            // Example: amount 1000 over quantity 3 at price scale 4 gives 333.3333.
            row.set(rowMeta.getFieldIndex(pre + "price"), divide(get(row, pre + "amt"), qty));
            row.set(rowMeta.getFieldIndex(pre + "actcostupprice"), divide(get(row, pre + "actcostupamt"), qty));
            BigDecimal diffSum = BigDecimal.ZERO;
            for (String diff : DIFF_FIELDS) {
                diffSum = diffSum.add(get(row, pre + diff));
            }
            // Only the total is rounded, to the amount scale, and only after all ten columns are
            // added.
            row.set(rowMeta.getFieldIndex(pre + "diffsum"), diffSum.setScale(args.getAmtSacle(), RoundingMode.HALF_UP));
        }
        return row;
    }

    /**
     * A detail row carries no sum row flag; head rows (issumrow 1) and the period, cost center and
     * total rows carry their own product quantity.
     */
    private boolean isDetailRow(RowX row) {
        for (String flag : SUM_ROW_FLAGS) {
            int index = rowMeta.getFieldIndex(flag, false);
            Integer value = index < 0 ? Integer.valueOf(0) : row.getInteger(index);
            // A null flag marks the row as a sum row.
            if (value == null || value != 0) {
                return false;
            }
        }
        return true;
    }

    private BigDecimal get(RowX row, String field) {
        BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
        // Null values count as zero, so an empty difference column adds nothing and an empty
        // quantity yields a zero price.
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal divide(BigDecimal amount, BigDecimal qty) {
        // A zero quantity returns 0 instead of dividing, which would throw ArithmeticException.
        if (qty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return amount.divide(qty, args.getPriceSacle(), RoundingMode.HALF_UP);
    }
}
