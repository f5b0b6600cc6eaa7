/*
 * Re-parents a semi-finished item's structure rows under the product that consumed it. Each row
 * with a nonzero tmpMaterialId takes that material, version and aux property, moves one level
 * down, and gets the parent id prefixed to its treepath. finQty becomes tmpQty × qty at
 * RATE_SCALE, and finAmount becomes tmpAmount × amountCoeff at amtScale, both rounded half up.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 半成品结构下挂到耗用它的产品：半成品S的结构行（单位用量qty、金额系数amountCoeff）按产品P对S的
 * 完工耗用（tmpQty、tmpAmount）展开，成为P的下一层（层级+1，路径 P@原路径）。
 * 未被本层产品耗用的半成品结构（tmp为空）不输出。
 */
public class CostRecoverySubMatAmtProcessFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    private final int amtScale;

    public CostRecoverySubMatAmtProcessFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
        this.amtScale = crParams.getAmtScale();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (RowX row : iterable) {
            long parentId = lng(row, "tmpMaterialId");
            // A zero id means no product consumed this structure, and the row is not emitted.
            if (parentId == 0L) {
                continue;
            }
            set(row, "materialId", parentId);
            set(row, "materialVerId", lng(row, "tmpMaterialVerId"));
            set(row, "materialAuxPropId", lng(row, "tmpMaterialAuxPropId"));
            set(row, "level", integer(row, "level") + 1);
            set(row, "treepath", parentId + "@" + str(row, "treepath"));
            set(row, "finQty", dec(row, "tmpQty").multiply(dec(row, "qty")).setScale(RATE_SCALE, RoundingMode.HALF_UP));
            set(row, "finAmount", dec(row, "tmpAmount").multiply(dec(row, "amountCoeff")).setScale(amtScale, RoundingMode.HALF_UP));
            collector.collect(row);
        }
    }
}
