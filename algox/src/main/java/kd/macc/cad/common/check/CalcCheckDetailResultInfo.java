package kd.macc.cad.common.check;

import java.io.Serializable;

/**
 * One detail line of a check item: the message and the cost center it concerns (0 when none).
 */
public class CalcCheckDetailResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0, so a detail line that sets no cost center is saved with cost center 0.
     */
    private Long costCenter = 0L;

    private String checkDetailResult;

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
