/*
 * Base for actions that handle a single batch of a cost calculation: it holds a per-batch context
 * and result manager given to it through setters, and reaches the shared calculation context and
 * result manager through them, so those setters must run before either getter is used. Subclasses
 * report their steps to the task recorder, either as a detail status or as a share of the batch's
 * progress, and the share is tracked in the batch context so that a batch never reports more than
 * its allotted progress.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * @description: 单个批次处理的父类
 */
abstract class AbstractSingleBatchAction extends AbstractCalcAction implements ISingleBatchAction {

    /**
     * Injected by the caller; getContext and upateTaskRecordProcess dereference it without a null
     * check.
     */
    private SingleBatchContext singleBatchContext;
    /**
     * Injected by the caller; getResultManager dereferences it without a null check.
     */
    private SingleBatchResultManager singleBatchResultManager;

    @Override
    public CostCalcContext getContext() {
        return getSingleBatchContext().getContext();
    }

    @Override
    public CostCalcResultManager getResultManager() {
        return getSingleBatchResultManager().getResultManager();
    }


    @Override
    public SingleBatchContext getSingleBatchContext() {
        return singleBatchContext;
    }

    @Override
    public void setSingleBatchContext(SingleBatchContext singleBatchContext) {
        this.singleBatchContext = singleBatchContext;
    }

    @Override
    public SingleBatchResultManager getSingleBatchResultManager() {
        return singleBatchResultManager;
    }

    @Override
    public void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager) {
        this.singleBatchResultManager = singleBatchResultManager;
    }

    /**
     * Splits the batch's share into equal units (a sixth for completion settlement, a seventh
     * otherwise) and gives the final step whatever is left. For example, with batchProcess 60 in
     * completion settlement, each ordinary step adds 10, and the final step adds 60 minus the
     * progress already used (10 if 50 is used).
     */
    protected void upateTaskRecordProcess(long detailTaskConfigId, String status) {
        //批次总的进度
        int batchProcess = singleBatchContext.getBatchProcess();
        //当前批次进度
        int currProcess = 0;
        //当前批次的任务是否已经完成
        if(singleBatchContext.getUseProcess() >= singleBatchContext.getBatchProcess() ){
            return;
        }
        if(getContext().isFinishCalc()){
            int uintprocess = batchProcess / 6;
            if(detailTaskConfigId == FinshCalcCheck.CALCTASKGENCOSTCONFIRM.longValue()){
                currProcess = batchProcess - singleBatchContext.getUseProcess() ;
            }else{
                currProcess = uintprocess;
            }
        }else{//期末结转
            int uintprocess = batchProcess / 7;
            if(detailTaskConfigId == TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID.longValue()){
                currProcess = batchProcess - singleBatchContext.getUseProcess() ;
            }else{
                currProcess = uintprocess;
            }
        }

        singleBatchContext.setUseProcess(singleBatchContext.getUseProcess() + currProcess );
        // Integer division gives a zero unit when batchProcess is below 6 or 7; zero is still
        // recorded with the status, but the report below is saved only when progress actually
        // moved.
        getResultManager().getTaskRecorder().upateTaskRecord(currProcess > 0 ? currProcess : 0, status, getContext().getCurrentBatch(), getContext().getTotalBatch());
        if (currProcess > 0) {
            int  checkWay = getContext().getInputArgs().getCheckWay();
            getResultManager().getTaskRecorder().updateAndSaveCalcReport(checkWay);
        }
    }

    /**
     * Records only a status for one detail step of the current batch and does not touch the batch
     * progress.
     */
    protected void upateTaskRecordDetail(long taskConfigDetailId, String status){
        getResultManager().getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status, getContext().getCurrentBatch(),
                getContext().getTotalBatch());
    }
}
