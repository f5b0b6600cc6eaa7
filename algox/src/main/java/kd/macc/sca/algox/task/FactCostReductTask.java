/*
 * Deserializes the task parameter into CostRecoveryParams, runs the fact-table cost reduction
 * through CostRecoveryV2Service, and then copies the task record's state into the calculation
 * report through FactCostReductTaskHelper.
 */
package kd.macc.sca.algox.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.costrec.CostRecoveryV2Service;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;

/**
 * 事实表成本核减任务
 */
public class FactCostReductTask extends TaskRunning {


    public FactCostReductTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        CostRecoveryParams args = (CostRecoveryParams)SerializationUtils.fromJsonString(param,CostRecoveryParams.class);

        //开始核减事实表
        CostRecoveryV2Service service= new CostRecoveryV2Service();
        service.costRecovery(args);

        // The report update runs only after costRecovery returns, and is skipped when the task
        // record id loads no sca_taskrecord row.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(args.getTaskRecordId(), "sca_taskrecord");
        if(taskRecord !=null) {
            //任务完成，更新计算作业
            FactCostReductTaskHelper.updateCalcRreport(args.getCalcReportId(),taskRecord);
        }


    }


}
