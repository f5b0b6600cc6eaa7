package kd.macc.cad.common.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * State of one check item in a run: the configured item, its level, whether it passed, the
 * summary text and the detail lines.
 */
public class SingleCalcCheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Check level "1" only reminds; any other level makes a failed item count as not passed.
     */
    public static final String LEVEL_REMIND = "1";

    private Long checkItemId = 0L;

    private String checkItemName;

    /**
     * "0" differs from LEVEL_REMIND, so an item with no level set counts as failed when it does
     * not pass.
     */
    private String checkLevel = "0";

    /**
     * Starts true, so a check has to set false to report a failure.
     */
    private boolean pass = true;

    private String checkResult;

    /**
     * getCheckDetailResult returns this list itself, so items add detail lines to it directly.
     */
    private List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(16);

    public Long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(Long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public String getCheckItemName() {
        return checkItemName;
    }

    public void setCheckItemName(String checkItemName) {
        this.checkItemName = checkItemName;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    public void setCheckLevel(String checkLevel) {
        this.checkLevel = checkLevel;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
