/*
 * Loads or creates the task record for the current context through the result manager's task
 * recorder.
 */
package kd.macc.sca.algox.restore.action;

/**
 * 创建(或读取)本次计算的任务执行记录
 */
public class CreateCalcRecordAction extends AbstractDiffCalcAction {

    @Override
    protected void doExecute() {
        getResultManager().getTaskRecorder().loadOrCreateTaskRecord(getContext());
    }
}
