package kd.macc.cad.common.check;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * Context shared by all check items of one run: what is checked (org, cost account, period,
 * cost centers, manufacturing orgs), where results go (check result id, task id) and the counts
 * of failed and reminding items, which every item adds to.
 */
public class CalcCheckContext {

    private JSONObject checkParamJs;

    /**
     * Ids start at 0, not null, so a run that never sets one writes 0 into the result rows.
     */
    private Long checkResultId = 0L;

    private Long taskId = 0L;

    private String taskType;

    private Long globalId = 0L;

    private Long orgId = 0L;

    private Long costAccountId = 0L;

    private Long periodId = 0L;

    private Long currencyId = 0L;

    private Date periodStartDate;

    private Date periodEndDate;

    private int checkMode;

    /**
     * The getters return these live collections, so check items fill and read them in place.
     */
    private Map<String, Object> params = new HashMap<>(16);

    private Set<Long> manuOrgIds = new HashSet<>(16);

    private Set<Long> costCenterIds = new HashSet<>(16);

    /**
     * The counts have no setters; they only grow through countNotPassed, which is package-private
     * so only classes of this package change them.
     */
    private Long failCount = 0L;

    private Long remindCount = 0L;

    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public Long getFailCount() {
        return failCount;
    }

    public Long getRemindCount() {
        return remindCount;
    }

    /**
     * Counts one finished item that did not pass: a reminding item adds to the remind count,
     * any other to the fail count.
     */
    void countNotPassed(boolean remind) {
        if (remind) {
            remindCount++;
        } else {
            failCount++;
        }
    }
}
