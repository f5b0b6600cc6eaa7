/*
 * Prepares the input arguments before checking and calculation. It rejects a call without cost
 * account or period, fills the dates, previous period and currency only where they are missing,
 * and counts cost objects per cost center. It also puts the result manager on the context, and it
 * loads or creates the task record when there is a task config or an existing task record id.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 计算前准备：补全期间日期、上期、本位币、成本中心的成本核算对象数，读取或创建任务执行记录
 */
class CalcInitAction extends AbstractCalcAction {

    @Override
    protected void doExecute() {
        CostCalcArgs args = getContext().getInputArgs();
        // This runs before any validation so that code reading the manager from the context, such
        // as CalcPartitionTaskAction, sees this run's manager.
        getContext().setResultManager(getResultManager());
        if (args.getCostAccountId() == null || args.getPeriodId() == null) {
            throw new KDBizException(ResManager.loadKDString("执行成本计算时，请传入成本账簿和期间。", "CalcInitAction_0",
                    "macc-sca-mservice"));
        }
        if (args.getStartDate() == null || args.getEndDate() == null) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(args.getPeriodId());
            // If the period lookup returns null, both dates stay null.
            if (dates != null) {
                args.setStartDate(dates[0]);
                args.setEndDate(dates[1]);
            }
        }
        if (args.getPrePeriodId() == null) {
            args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
        }
        if (args.getCurrencyId() == null) {
            args.setCurrencyId(CurrencyHelper.getCurrencyByCostAccountId(args.getCostAccountId()));
        }
        // Counts are built only when none were passed and there are cost objects. For example,
        // three cost objects spread over two centers give {A: 2, B: 1}.
        if (args.getCcAndCoInfos() == null && !args.getCostObjectIds().isEmpty()) {
            Map<Long, Integer> ccAndCoInfos = new HashMap<>(16);
            for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "costcenter",
                    new QFilter[] { new QFilter("id", "in", args.getCostObjectIds()) })) {
                ccAndCoInfos.merge(costObject.getLong("costcenter"), 1, Integer::sum);
            }
            args.setCcAndCoInfos(ccAndCoInfos);
        }
        // 检查只读取已有的任务执行记录；没有任务配置时不创建
        Long taskRecordId = args.getTaskRecordId();
        // A zero task record id counts as absent, the same as null.
        if (getContext().getTaskConfigId() != null || (taskRecordId != null && taskRecordId != 0L)) {
            getResultManager().getTaskRecorder().loadOrCreateTaskRecord(getContext());
        }
    }
}
