/*
 * Accessors through which an action passes its batch context and batch result manager on to the
 * sub-actions it runs for the same batch.
 */
package kd.macc.sca.mservice.costcalc.action;

/**
 * 在一个成本核算对象批次内执行的动作
 */
public interface ISingleBatchAction {

    SingleBatchContext getSingleBatchContext();

    void setSingleBatchContext(SingleBatchContext singleBatchContext);

    SingleBatchResultManager getSingleBatchResultManager();

    void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager);
}
