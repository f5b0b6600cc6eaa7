package kd.macc.sca.algox.alloc.output;

import java.util.List;
import java.util.Map;

/**
 * Outcome of a material allocation run: counts, whether all went well, the failure reasons per
 * bill number and the error lines to show. A public bean, since partial results travel as JSON.
 */
public class AllocResult {

    private Map<String, String> reasonMap;

    /**
     * The three counts are set independently. Nothing here keeps totalCount equal to successCount
     * plus failCount.
     */
    private int totalCount;

    private int successCount;

    private int failCount;

    /**
     * success starts as true, so a result whose setter is never called reports success even when
     * failCount is above zero.
     */
    private boolean success = true;

    /**
     * reasonMap and errorList stay null until they are set.
     */
    private List<String[]> errorList;

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }
}
