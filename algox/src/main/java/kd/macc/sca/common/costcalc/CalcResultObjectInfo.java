/*
 * Accumulates the quantities of one cost object over a period, with each add method summing into a
 * running total that starts at zero. getEndQty derives the ending figure on demand from three of
 * those totals, so it reflects every add made so far.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Quantities of one cost object in a period, used to split costs between its finished and its
 * unfinished part: start (last period's ending), plan (this period's input), finish, standard
 * and total (finished so far) quantity. The ending quantity is start + plan - finish.
 */
public class CalcResultObjectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * bizStatus starts as A until a caller sets it; this class gives the code no meaning.
     */
    private String bizStatus = "A";
    private Long costObjectId;
    private Long costCenterId;
    private Long materialId;
    private BigDecimal weight = BigDecimal.ZERO;
    /**
     * productgroupId has a setter but no getter, and stdQty has an adder but no getter, so neither
     * can be read back through this class.
     */
    private Long productgroupId;
    private String productType;
    private BigDecimal startQty = BigDecimal.ZERO;
    private BigDecimal planQty = BigDecimal.ZERO;
    private BigDecimal finishQty = BigDecimal.ZERO;
    private BigDecimal stdQty = BigDecimal.ZERO;
    private BigDecimal totalQty = BigDecimal.ZERO;

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public void setProductgroupId(Long productgroupId) {
        this.productgroupId = productgroupId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public BigDecimal getStartQty() {
        return startQty;
    }

    public void addStartQty(BigDecimal qty) {
        // BigDecimal.add throws NullPointerException on a null argument, so each add method needs
        // a non-null qty; repeated calls for one object accumulate.
        startQty = startQty.add(qty);
    }

    public BigDecimal getPlanQty() {
        return planQty;
    }

    public void addPlanQty(BigDecimal qty) {
        planQty = planQty.add(qty);
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    public void addFinishQty(BigDecimal qty) {
        finishQty = finishQty.add(qty);
    }

    public void addStdQty(BigDecimal qty) {
        stdQty = stdQty.add(qty);
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public void addTotalQty(BigDecimal qty) {
        totalQty = totalQty.add(qty);
    }

    public BigDecimal getEndQty() {
        // With start 10, plan 50 and finish 45 the result is 15. Finishing more than start plus
        // plan gives a negative value, for example 0 + 10 - 12 = -2.
        return startQty.add(planQty).subtract(finishQty);
    }
}
