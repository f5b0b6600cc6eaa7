package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One split part of a cost adjustment: the unrounded amount, the rounded adjustment amount (which
 * may take a rounding tail later), the bill parameters it belongs to, its share and the amount
 * precision.
 */
public class CostAdjustamt {

    private BigDecimal amount;
    private BigDecimal adjustamt;
    private Map<String, Object> param;
    private BigDecimal rate;
    private int scale;

    /**
     * amount keeps the unrounded share and adjustamt the rounded one. Only adjustamt can be
     * changed afterwards, so any rounding tail is added there; the param map is kept as given.
     */
    public CostAdjustamt(BigDecimal amount, BigDecimal adjustamt, Map<String, Object> param, BigDecimal rate,
            int scale) {
        this.amount = amount;
        this.adjustamt = adjustamt;
        this.param = param;
        this.rate = rate;
        this.scale = scale;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public void setAdjustamt(BigDecimal adjustamt) {
        this.adjustamt = adjustamt;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
