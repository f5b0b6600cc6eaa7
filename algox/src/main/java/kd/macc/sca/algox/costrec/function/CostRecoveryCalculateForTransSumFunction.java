/*
 * Buffers each group, then derives each row's unit quantity and amount coefficient from opening +
 * finished + transfer-in. The product quantity and the level-1 amount total are written back on
 * every row of the group.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 按 核算组织+产品 汇总计算（期初+完工+调入）的单位用量与金额系数，供组织间采购分配结构
 */
public class CostRecoveryCalculateForTransSumFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    public CostRecoveryCalculateForTransSumFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rows = new ArrayList<>();
        BigDecimal proActQty = BigDecimal.ZERO;
        BigDecimal proActAmt = BigDecimal.ZERO;
        for (RowX row : iterable) {
            // The product quantity is overwritten on each row, so the last row's value is the one
            // used.
            proActQty = dec(row, "preProQty").add(dec(row, "proQty")).add(dec(row, "proTransInQty"));
            // Only level-1 rows add to the amount total.
            if (integer(row, "level") == 1) {
                proActAmt = proActAmt.add(actAmt(row));
            }
            rows.add(row);
        }
        for (RowX row : rows) {
            // Example: actQty 6 over a product quantity of 3 gives unitQty 2, and an amount of 30
            // over a level-1 total of 120 gives a coefficient of 0.25. A zero divisor gives 0.
            BigDecimal actQty = dec(row, "preQty").add(dec(row, "finQty")).add(dec(row, "transInQty"));
            set(row, "unitQty", div(actQty, proActQty));
            set(row, "amountCoeff", div(actAmt(row), proActAmt));
            set(row, "proActQty", proActQty);
            set(row, "proActAmt", proActAmt);
            collector.collect(row);
        }
    }

    private BigDecimal actAmt(RowX row) {
        return dec(row, "preAmount").add(dec(row, "finAmount")).add(dec(row, "transInAmt"));
    }
}
