/*
 * For each group, records each row's actual quantity and amount as opening + finished, then
 * derives unit quantity, unit amount and amount coefficient. It uses the product quantity and the
 * level-1 amount total, which are both also written back on every row.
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
 * 成本还原计算：按 库存组织+产品 计算各子项的实际耗用（期初+完工）、单位用量、单位金额及金额系数
 */
public class CostRecoveryCalculateFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    public CostRecoveryCalculateFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Rows are buffered because the totals are only known after the whole group has been read.
        List<RowX> rows = new ArrayList<>();
        BigDecimal proActQty = BigDecimal.ZERO;
        BigDecimal proActAmt = BigDecimal.ZERO;
        for (RowX row : iterable) {
            BigDecimal actQty = dec(row, "preQty").add(dec(row, "finQty"));
            BigDecimal actAmt = dec(row, "preAmount").add(dec(row, "finAmount"));
            set(row, "actQtyForFinish", actQty);
            set(row, "actAmountForFinish", actAmt);
            // 产品数量：期初+完工，同组各行相同
            proActQty = dec(row, "preProQty").add(dec(row, "proQty"));
            // 产品实际金额只汇总第一层，下层是第一层的再分解
            if (integer(row, "level") == 1) {
                proActAmt = proActAmt.add(actAmt);
            }
            rows.add(row);
        }
        for (RowX row : rows) {
            // The value is read back from the row, so if the field is missing from the meta it
            // reads 0. Example: amount 50 over a product quantity of 10 gives unitAmt 5, and 50
            // over a level-1 total of 200 gives a coefficient of 0.25.
            BigDecimal actAmt = dec(row, "actAmountForFinish");
            set(row, "unitQty", div(dec(row, "actQtyForFinish"), proActQty));
            set(row, "unitAmt", div(actAmt, proActQty));
            set(row, "amountCoeff", div(actAmt, proActAmt));
            set(row, "proActQty", proActQty);
            set(row, "proActAmt", proActAmt);
            collector.collect(row);
        }
    }
}
