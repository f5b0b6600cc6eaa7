/*
 * Holds the state that the calculation steps share: a skip flag, the current result and a
 * TaskRecorder created together with the manager.
 */
package kd.macc.sca.algox.restore.common;

/**
 * 差异分摊计算结果管理器：各步骤共享的计算结果、任务执行记录和终止标志
 */
public class CostCalcResultManager {

    /**
     * 是否跳过后续步骤
     */
    private boolean skipNextAction = false;

    private DiffCalcResult result;

    private final TaskRecorder taskRecorder = new TaskRecorder();

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    /**
     * 取得计算结果，尚未生成时生成一个(成功的)结果
     */
    public DiffCalcResult getResult() {
        // Created on the first read. buildResult() always replaces the stored result, so a later
        // call discards the earlier one.
        if (result == null) {
            buildResult();
        }
        return result;
    }

    /**
     * 生成新的计算结果并保存
     */
    public DiffCalcResult buildResult() {
        result = new DiffCalcResult();
        return result;
    }

    public TaskRecorder getTaskRecorder() {
        return taskRecorder;
    }
}
