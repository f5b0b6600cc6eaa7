/*
 * Rows with subEntryType 0 get actual quantity and amount as opening + finished + transfer-in.
 * Every other row is passed on unchanged, in input order.
 */
package kd.macc.sca.algox.costrec.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 含调入的实际耗用：期初+完工+调入（仅上步半成品行，转入明细1、产品转入11原样输出）
 */
public class CostRecoveryCalculateForTransInFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    public CostRecoveryCalculateForTransInFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (RowX row : iterable) {
            // A missing or null subEntryType reads as 0, so such rows are computed too.
            if (integer(row, "subEntryType") == 0) {
                set(row, "actQtyForTrans", dec(row, "preQty").add(dec(row, "finQty")).add(dec(row, "transInQty")));
                set(row, "actAmountForTrans", dec(row, "preAmount").add(dec(row, "finAmount")).add(dec(row, "transInAmt")));
            }
            // Rows are collected whether or not they were changed.
            collector.collect(row);
        }
    }
}
