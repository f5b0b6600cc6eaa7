/*
 * Finishes a calculation run once its results exist: it marks the result-handling detail step as
 * running ("2"), then branches on task type. Check-only tasks store a next-page parameter
 * describing the check result on the task header. Calculation tasks compute elapsed time, cost
 * center and cost object success counts and a final status, save the header, and start an
 * asynchronous deletion of placeholder-organisation results for the period. Both branches then
 * mark the step finished ("4"), and the calc report is saved using the input's check way.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

/**
 * @description: 在结果生成后更新任务记录并执行清理操作
 */
public class AfterCalcAction extends AbstractCalcAction {

    private final static Log LOG = LogFactory.getLog(AfterCalcAction.class);

    private TaskRecorder taskRecorder;

    @Override
    protected void doExecute() {

        LOG.info("AfterCalcAction.doExecute() begin");

        taskRecorder = getResultManager().getTaskRecorder();
        taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, "2");
        // The two check-only task types take the check branch, and every other type is treated as
        // a real calculation.
        if (getContext().getTaskType() == CalcTaskType.FinishCalcCheck
                || getContext().getTaskType() == CalcTaskType.PeriodEndCalcCheck) {
            afterCheckOnly();
            taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, "4");

        } else {
            afterCalc();
            taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKDEALCALCRESULT, "4");
        }
        int  checkWay = getContext().getInputArgs().getCheckWay();
        taskRecorder.updateAndSaveCalcReport(checkWay);

    }

    private void afterCheckOnly() {
        CalcDataArgs args = new CalcDataArgs();
        // Of the types that reach this method, PeriodEndCalcCheck gets the period-end title and
        // FinishCalcCheck the completion-settlement title.
        if (getContext().getTaskType() == CalcTaskType.PeriodEndCalc
                || getContext().getTaskType() == CalcTaskType.PeriodEndCalcCheck) {
            args.setFinishPageTitle(
                    ResManager.loadKDString("期末成本计算合法性检查", "AfterCalcAction_2", "macc-sca-mservice"));
        } else {
            args.setFinishPageTitle(
                    ResManager.loadKDString("完工产品结算合法性检查", "AfterCalcAction_3", "macc-sca-mservice"));
        }
        TaskRecordHeader taskRecord = getResultManager().getTaskRecorder().getTaskRecord();
        // Without a header nothing is written, though doExecute still marks the detail step
        // finished.
        if (taskRecord != null) {
            // Only a header still in the running state "2" is moved to "4"; any other status is
            // kept.
            if ("2".equals(taskRecord.getStatus())) {
                taskRecord.setStatus("4");
                taskRecord.setDirtyFlag("Status");
            }
            args.setCheckResultId(getResultManager().getCheckResultId());
            args.setCusmTime(getContext().getCusmTimeForCheck());
            args.setCheckNoPassCount((long) getContext().getCheckNoPassCount());
            args.setCheckRemaindCount((long) getContext().getCheckRemaindCount());
            String params4 = SerializationUtils.toJsonString(args);
            taskRecord.setNextPagePara(params4);
            taskRecord.setDirtyFlag("NextPagePara");

            getResultManager().getTaskRecorder().saveHeader();
        }
    }

    private void afterCalc() {
    	updateTaskRecord();

        // 异步删除本期间以占位组织标识的计算结果
        long periodId = getContext().getInputArgs().getPeriodId();
        // The deletion runs on a pool thread, so doExecute returns without waiting for it, and its
        // row count only reaches the log.
        ThreadPools.executeOnce("DeleteExpiredCalcResultAction.deleteCalcResult", new Runnable() {
            @Override
            public void run() {
            	deleteCalcResult(periodId);
            }
        });
    }

    /**
     * 删除指定期间内组织为占位标识（999999）的计算结果记录
     */
    private void deleteCalcResult(long periodId) {
        // 清理过期结果
        QFilter filter = new QFilter("org", "=", 999999L);
        // Both conditions must match, so placeholder rows of other periods are left alone.
        filter.and("period", "=", periodId);
        int x = DeleteServiceHelper.delete("sca_calcresult", filter.toArray());

        LOG.info("【标准成本计算】已删除 {} 条标识的记录", x);
    }

    /**
     * buildNextPageParam must run first because it sets the elapsed time on the header. Status
     * rule: an error check head or any failed check gives "3". Otherwise a running header becomes
     * "5" when reminders remain, or "4" when none do, and any other status is left as it is. For
     * example, with no failures, 2 reminders and status "2", the result is "5".
     */
    private void updateTaskRecord() {
        CalcDataArgs args = buildNextPageParam();
        if(getContext().getTaskType() == CalcTaskType.PeriodEndCalc) {
        	args.setFinishPageTitle(
        			ResManager.LoadKDString(ResManager.loadKDString("期末成本计算结果", "AfterCalcAction_0", "macc-sca-mservice"), "CalcHelper_0"));
        }else {
        	args.setFinishPageTitle(ResManager.loadKDString("完工产品结算结果", "AfterCalcAction_1", "macc-sca-mservice"));
        }
        args.setCusmTime(getContext().getCusmTimeForCheck());
        args.setCheckNoPassCount((long) getContext().getCheckNoPassCount());
        args.setCheckRemaindCount((long) getContext().getCheckRemaindCount());
        // 有计算异常的单据时，任务主表与检查不通过使用同一个状态值
        boolean isCreateCheckHead = taskRecorder.createCheckDetailHead(getContext().getInputArgs());
        args.setCalcError(isCreateCheckHead);
        String calcParam = SerializationUtils.toJsonString(args);
        TaskRecordHeader taskRecord = taskRecorder.getTaskRecord();
        taskRecord.setNextPagePara(calcParam);
        taskRecord.setProgress(100);
        if ((isCreateCheckHead || args.getCheckNoPassCount() > 0))// 有未检查成功的单据
        {
            taskRecord.setStatus("3");
        } else {
            if ("2".equals(taskRecord.getStatus()))
            {
                if (args.getCheckRemaindCount() > 0) {
                    taskRecord.setStatus("5");
                } else {
                    taskRecord.setStatus("4");
                }
            }
        }

        // Marks each header field changed here before saveHeader writes the header.
        taskRecord.setDirtyFlag("Time");
        taskRecord.setDirtyFlag("NextPagePara");
        taskRecord.setDirtyFlag("Progress");
        taskRecord.setDirtyFlag("Status");

        taskRecorder.saveHeader();

    }

    private CalcDataArgs buildNextPageParam() {
        CalcDataArgs args = getContext().getOldVerInputArgs();
        // Elapsed seconds from the task start to now. A run that ends within the same second
        // reports 1 rather than 0.
        Long time = TimeUtils.getSecondTime(taskRecorder.getTaskRecord().getStartTime(), new Date());
        if (Long.compare(0L, time) == 0) {
            time = 1L;
        }
        taskRecorder.getTaskRecord().setTime(time);
        args.setTime(time);

        args.clearNotRequestData();

        this.analysisCoscenter(args, getResultManager().getSuccessCoCounts());

        // Combines failed checks and checks with reminders into one count for the page.
        int failCount = getContext().getCheckNoPassCount() + getContext().getCheckRemaindCount();
        args.setCheckfailCount(failCount);
        args.setCheckResultId(getResultManager().getCheckResultId());
        if (!CollectionUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            args.setCostCenterIds(getContext().getInputArgs().getCostCenterIds());
        }


        // Period-end only: UnAbsorbCcCount is the number of cost centers in the map and
        // UnAbsorbCoCount is the sum of its values. For example, {A:3, B:2} gives 2 and 5.
        if (getContext().getTaskType() == CalcTaskType.PeriodEndCalc) {
            args.setCalcType(2);// 弹出页面时传递给页面的数据
        	args.setUnAbsorbCcCount(getResultManager().getUnAbsorbCoCounts().size());
        	
            int unAbsorbCount = 0;
            Map<Long, Integer> unAbsorbCoCounts = getResultManager().getUnAbsorbCoCounts();
            for(Map.Entry<Long, Integer> entry : unAbsorbCoCounts.entrySet()) {
            	unAbsorbCount += entry.getValue();
            }
            
            args.setUnAbsorbCoCount((long) unAbsorbCount);

        }


        return args;
    }

    /**
     * Compares each input cost center's expected object count with its success count. For example,
     * input {c1:5, c2:4, c3:2} and successes {c1:5, c2:3} give 2 failed centers (c2 short, c3
     * absent), 1 successful center and 8 successful objects. A null or empty input returns early
     * and leaves all three counts unset.
     */
    private void analysisCoscenter(CalcDataArgs args, Map<Long, Integer> successCoCounts) {
        Map<Long, Integer> ccAndCoInfos = getContext().getInputArgs().getCcAndCoInfos();
        if (ccAndCoInfos == null || ccAndCoInfos.isEmpty()) {
            return;
        }

        int costcenterFail = 0;
        long costobjectSuccess = 0;
        

        for (Map.Entry<Long, Integer> entry : ccAndCoInfos.entrySet()) {
            Long costCenterId = entry.getKey();
            Integer successCount = successCoCounts.get(costCenterId);
            if (successCount == null) {
                ++costcenterFail;
            } else {
            	costobjectSuccess += successCount;
                // Compares int values rather than Integer references, so equal counts above the
                // boxing cache still match.
                if (successCount.intValue() != entry.getValue().intValue()) {
                    ++costcenterFail;
                }
            }

        }

        // This is the number of input centers whose objects all succeeded.
        args.setSuccessCcCount(ccAndCoInfos.size() - costcenterFail);
        args.setFailCcCount(costcenterFail);
        args.setSuccessCoCount(costobjectSuccess);

    }

}
