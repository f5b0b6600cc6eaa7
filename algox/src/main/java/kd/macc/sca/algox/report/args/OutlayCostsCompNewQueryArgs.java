/*
 * Holds the report options: whether only summary rows are shown, the amount scale and the price
 * scale. OutlayCostsCalcUnitCostFunction reads the two scales. It is Serializable because that
 * function keeps it as a field.
 */
package kd.macc.sca.algox.report.args;

import java.io.Serializable;

/**
 * 费用成本对比报表查询参数：是否只显示汇总行、币别的金额精度和单价精度
 */
public class OutlayCostsCompNewQueryArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean noDetails;

    /**
     * Kept when the report filter names no currency.
     */
    private int amtSacle = 2;
    /**
     * Default scale used when unit prices are divided.
     */
    private int priceSacle = 4;

    public boolean isNoDetails() {
        return noDetails;
    }

    public void setNoDetails(boolean noDetails) {
        this.noDetails = noDetails;
    }

    public int getAmtSacle() {
        return amtSacle;
    }

    public void setAmtSacle(int amtSacle) {
        this.amtSacle = amtSacle;
    }

    public int getPriceSacle() {
        return priceSacle;
    }

    public void setPriceSacle(int priceSacle) {
        this.priceSacle = priceSacle;
    }
}
