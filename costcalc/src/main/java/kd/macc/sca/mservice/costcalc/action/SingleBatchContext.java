/*
 * Holds the data of one batch, built in CalcExcuteAction.executeBatch. Every field is final except
 * useProcess, which starts at 0 and can be changed through its setter.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Set;

import kd.macc.sca.mservice.costcalc.CostCalcContext;

/**
 * 一个批次的上下文：批次序号、批次数、本批的成本核算对象、本批可用的进度及已用进度
 */
public class SingleBatchContext {

    private final CostCalcContext context;
    /**
     * Position within this organization's batches, starting at 1, as passed by executeBatch.
     */
    private final int currBatchSeq;
    private final int batchCount;
    private final Set<Long> costObjectIds;
    /**
     * Whole progress points assigned to this batch from the running total that executeBatch
     * splits.
     */
    private final int batchProcess;
    private int useProcess;

    public SingleBatchContext(CostCalcContext context, int currBatchSeq, int batchCount, Set<Long> costObjectIds,
            int batchProcess) {
        this.context = context;
        this.currBatchSeq = currBatchSeq;
        this.batchCount = batchCount;
        // The set is stored as given, not copied, so later changes by the caller show up here.
        this.costObjectIds = costObjectIds;
        this.batchProcess = batchProcess;
    }

    public CostCalcContext getContext() {
        return context;
    }

    public int getCurrBatchSeq() {
        return currBatchSeq;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public Set<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public int getBatchProcess() {
        return batchProcess;
    }

    public int getUseProcess() {
        return useProcess;
    }

    public void setUseProcess(int useProcess) {
        this.useProcess = useProcess;
    }
}
