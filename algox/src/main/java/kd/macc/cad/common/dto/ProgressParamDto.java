/*
 * Serializable holder of one progress bar's state. ProgressHelper creates it, updates it in place
 * and keeps it in its map by progress id, so a page can poll the same object while the run goes
 * on.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * State of a progress bar: what is being done, how far (complete of total, in unit) and for how
 * long.
 */
public class ProgressParamDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String opContent;

    /**
     * The setters here check nothing. ProgressHelper's stepping setProgress keeps this at most
     * total: for example, 95 of 100 plus a step of 10 gives 100.
     */
    private int complete;

    private int total;

    private String unit;

    private long durationTimes;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public long getDurationTimes() {
        return durationTimes;
    }

    public void setDurationTimes(long durationTimes) {
        this.durationTimes = durationTimes;
    }
}
