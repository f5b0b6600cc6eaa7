/*
 * Carries the outcome of a cost calculation run: whether every action succeeded, the task record
 * id and the ids of the result bills it created.
 */
package kd.macc.sca.common.costcalc;

import java.util.HashSet;
import java.util.Set;

/**
 * 成本计算的结果
 */
public class CostCalcResult {

    private boolean allSuccess;// 所有动作都执行成功
    private Long taskRecordId;// 任务执行记录
    /**
     * Starts empty; the getter hands out this live set, so callers add ids to it directly.
     */
    private Set<Long> calcResultIds = new HashSet<>(16);// 生成的计算结果单

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Set<Long> getCalcResultIds() {
        return calcResultIds;
    }

    public void setCalcResultIds(Set<Long> calcResultIds) {
        this.calcResultIds = calcResultIds;
    }
}
