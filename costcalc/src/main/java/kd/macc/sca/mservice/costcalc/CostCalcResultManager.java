/*
 * Collects the outcome of one cost calculation run. It keeps the task recorder, the check result
 * id, the generated calculation result ids, and per-cost-center counts of cost objects that
 * succeeded or carry unabsorbed fees. buildResult copies these into the CostCalcResult given
 * through setResult, so setResult has to come first.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 成本计算结果管理：任务执行记录、生成的计算结果、各成本中心成功/未吸收的成本核算对象数
 */
public class CostCalcResultManager {

    private CostCalcResult result;
    /**
     * Flag that callers set and read between steps; nothing in this class acts on it.
     */
    private boolean skipNextAction;
    private final TaskRecorder taskRecorder = new TaskRecorder();
    private Long checkResultId;
    /**
     * A set, so an id returned by more than one batch is counted once.
     */
    private final Set<Long> calcResultIds = new HashSet<>(16);
    // 成本中心 -> 计算成功的成本核算对象数
    private final Map<Long, Integer> successCoCounts = new HashMap<>(16);
    // 成本中心 -> 有未吸收费用的成本核算对象数
    private final Map<Long, Integer> unAbsorbCoCounts = new HashMap<>(16);

    /**
     * Fails with NullPointerException when setResult was never called; each call adds every
     * collected id again to the result's own collection.
     */
    public CostCalcResult buildResult(boolean isSuccess) {
        result.setAllSuccess(isSuccess);
        result.getCalcResultIds().addAll(calcResultIds);
        // The task record id is filled in only after a record has been loaded or created.
        if (taskRecorder.getTaskRecord() != null) {
            result.setTaskRecordId(taskRecorder.getTaskRecord().getId());
        }
        return result;
    }

    public void setResult(CostCalcResult result) {
        this.result = result;
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public TaskRecorder getTaskRecorder() {
        return taskRecorder;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Set<Long> getCalcResultIds() {
        return calcResultIds;
    }

    public Map<Long, Integer> getSuccessCoCounts() {
        return successCoCounts;
    }

    public Map<Long, Integer> getUnAbsorbCoCounts() {
        return unAbsorbCoCounts;
    }
}
