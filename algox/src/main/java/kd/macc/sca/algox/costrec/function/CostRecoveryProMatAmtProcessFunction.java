/*
 * Derives each row's component quantity and amount from its product's figures, then emits the row.
 * fieldKey supplies the field names, so one function serves opening balances, inter-organization
 * transfers and purchases. Quantity is product quantity × unit quantity, rounded half up to
 * RATE_SCALE. Amount is product amount × amount coefficient, rounded half up to amtScale.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 按产品数量金额分解到子项：数量=产品数量×单位用量，金额=产品金额×金额系数。
 * fieldKey 指定字段：proQtyKey、proAmtKey、unitQtyKey、unitAmountCoeffKey、saveQtyKey、saveAmtKey
 * （期初余额、组织间调入、组织间采购共用）
 */
public class CostRecoveryProMatAmtProcessFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    private final int amtScale;

    /**
     * Must hold proQtyKey, proAmtKey, unitQtyKey, unitAmountCoeffKey, saveQtyKey and saveAmtKey;
     * get returns null for any key it lacks.
     */
    private final Map<String, String> fieldKey;

    public CostRecoveryProMatAmtProcessFunction(RowMeta srcMeta, CostRecoveryParams crParams, Map<String, String> fieldKey) {
        this.srcMeta = srcMeta;
        this.amtScale = crParams.getAmtScale();
        this.fieldKey = fieldKey;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (RowX row : iterable) {
            set(row, fieldKey.get("saveQtyKey"), dec(row, fieldKey.get("proQtyKey"))
                    .multiply(dec(row, fieldKey.get("unitQtyKey"))).setScale(RATE_SCALE, RoundingMode.HALF_UP));
            set(row, fieldKey.get("saveAmtKey"), dec(row, fieldKey.get("proAmtKey"))
                    .multiply(dec(row, fieldKey.get("unitAmountCoeffKey"))).setScale(amtScale, RoundingMode.HALF_UP));
            collector.collect(row);
        }
    }
}
