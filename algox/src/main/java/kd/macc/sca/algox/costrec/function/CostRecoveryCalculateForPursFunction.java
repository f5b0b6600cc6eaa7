/*
 * Rows with subEntryType 0 get actual quantity and amount as opening + finished + transfer-in +
 * inter-org purchase. Every other row is passed on unchanged, in input order.
 */
package kd.macc.sca.algox.costrec.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 含采购的实际耗用：期初+完工+调入+组织间采购（仅上步半成品行，采购明细2、产品采购22原样输出）
 */
public class CostRecoveryCalculateForPursFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    public CostRecoveryCalculateForPursFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (RowX row : iterable) {
            // A missing or null subEntryType reads as 0, so such rows are computed too.
            if (integer(row, "subEntryType") == 0) {
                set(row, "actQtyForPurs", dec(row, "preQty").add(dec(row, "finQty")).add(dec(row, "transInQty"))
                        .add(dec(row, "pursInQty")));
                set(row, "actAmountForPurs", dec(row, "preAmount").add(dec(row, "finAmount")).add(dec(row, "transInAmt"))
                        .add(dec(row, "pursInAmt")));
            }
            // Rows are collected whether or not they were changed.
            collector.collect(row);
        }
    }
}
