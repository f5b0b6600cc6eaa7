/*
 * Finishes a difference allocation run. A check-only task (DiffCalcCheck) only advances the task
 * record and points its next page at the check result. Any other task stamps the record with
 * elapsed time, check counts, success counts and a final status, and saves it. It then creates the
 * check detail head and hands deletion of leftover result rows for the period to a background
 * thread. The task record comes from the result manager shared with earlier actions, and header
 * changes are persisted through saveHeader after their fields are flagged dirty.
 */
package kd.macc.sca.algox.restore.action;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;
import kd.macc.sca.algox.utils.ScaCalcHelper;

import net.sf.json.JSONObject;

/**
 * 结束工作
 */
public class AfterCalcAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(AfterCalcAction.class);

    @Override
    protected void doExecute() {

        // Only the DiffCalcCheck type takes the short path; every other task type gets the full
        // closing work.
        if(getContext().getTaskType() == DiffCalcTaskType.DiffCalcCheck){
            afterCheckOnly();
        }else {
            afterCalc();
        }

    }


    private void afterCalc(){

        // 更新任务状态
        updateTaskRecorder();

        // The header has already been saved by the time the check detail head is created from the
        // input args.
        getResultManager().getTaskRecorder().createCheckDetailHead(getContext().getInputArgs());

        long periodId = getContext().getInputArgs().getPeriodId();
        // The period id is read into a local first, so the background task uses the value as it is
        // now. executeOnce runs the deletion off the calling thread, so this action returns
        // without waiting for it.
        ThreadPools.executeOnce("AfterCalcAction.deleteCalcResult", () -> deleteCalcResult(periodId));

    }

    private void afterCheckOnly(){
        TaskRecordHeader taskRecord = getResultManager().getTaskRecorder().getTaskRecord();
        if(taskRecord != null){
            // Only a record still in status "2" moves to "4". Records in any other status keep
            // their status but still get the next-page parameter.
            if("2".equals(taskRecord.getStatus())){
                taskRecord.setStatus("4");
                taskRecord.setDirtyFlag("Status");
            }
            JSONObject subPagePara = new JSONObject();
            subPagePara.accumulate("checkResultId",getContext().getInputArgs().getCheckResultId());
            taskRecord.setNextPagePara(subPagePara.toString());
            taskRecord.setDirtyFlag("NextPagePara");

            // 保存
            getResultManager().getTaskRecorder().saveHeader();
        }
    }


    private void updateTaskRecorder(){

        DiffCalcDataArgs args = getContext().getInputArgs();
        TaskRecordHeader taskRecordHeader = getResultManager().getTaskRecorder().getTaskRecord();
        // A run that failed before its task record was made has nothing to close here.
        if (taskRecordHeader == null) return;

        Long time = TimeUtils.getSecondTime(taskRecordHeader.getStartTime(), new Date());
        // A zero-second run is recorded as 1, so the stored elapsed time is never 0.
        if(Long.compare(0L, time) == 0) time = 1L;
        int failCount = getContext().getCheckNoPassCount();
        // With no result object at all, the run counts as successful.
        boolean isSuccess = getResultManager().getResult() != null ? getResultManager().getResult().isAllSuccess() : true;
        int sucCcCount = 0;
        int sucCoCount = 0;
        // Success counts stay 0 unless the run succeeded and at least one cost object range got a
        // result. sucCoCount is the number of range ids and sucCcCount the number of distinct cost
        // centers found for them; for example, 5 ranges under 2 centers give 2 and 5.
        if(isSuccess){
            Set<Long> costobjectRangeIds = getContext().getCostobjectDiffCalcResultIdMap().keySet();
            if(!costobjectRangeIds.isEmpty()){
                DataSet ds = DiffCalcDataInputFactory.getCostcenterAndCostobjectDs(costobjectRangeIds);
                Set<Long> costcenterIds = ScaCalcHelper.getLongIdSetFromDs(ds,"costcenter",false);
                sucCcCount = costcenterIds.size();
                sucCoCount = costobjectRangeIds.size();
            }
        }


        JSONObject pagePara = new JSONObject();
        pagePara.accumulate("orgId", args.getOrgId());
        pagePara.accumulate("costAccountId", args.getCostaccountId());
        pagePara.accumulate("periodId", args.getPeriodId());
        pagePara.accumulate("currencyId", args.getCurrencyId());
        pagePara.accumulate("time", time);
        // checkFailCount and checkNoPassCount carry the same value, both taken from
        // getCheckNoPassCount.
        pagePara.accumulate("checkFailCount", failCount);
        pagePara.accumulate("checkNoPassCount",getContext().getCheckNoPassCount());
        pagePara.accumulate("checkRemaindCount",getContext().getCheckRemaindCount());
        pagePara.accumulate("checkResultId", args.getCheckResultId());
        pagePara.accumulate("calcReportId", args.getCalcReportId());
        pagePara.accumulate("successCcCount", sucCcCount);
        pagePara.accumulate("successCoCount", sucCoCount);
        pagePara.accumulate("isSuccess", isSuccess);
        taskRecordHeader.setNextPagePara(pagePara.toString());
        taskRecordHeader.setTime(time);
        taskRecordHeader.setProgress(100);
        // Status changes only from "2": it becomes "4" when the run succeeded with no failed
        // checks, and "3" otherwise. Time, progress and page parameters are set regardless of
        // status.
        if("2".equals(taskRecordHeader.getStatus())){
            if(isSuccess && failCount == 0) {
                taskRecordHeader.setStatus("4");
            }
            else {
                taskRecordHeader.setStatus("3");
            }

        }
        // 保存
        getResultManager().getTaskRecorder().saveHeader();

    }

    private void deleteCalcResult(long periodId){

        // Removes rows of both entities that match org 999999 and the given period. The deleted
        // counts are only logged.
        QFilter filter = new QFilter("org","=",999999);
        filter.and("period","=",periodId);
        int x = DeleteServiceHelper.delete("sca_diffcalcresult", filter.toArray());
        logger.info("【差异分摊计算】已删除差异分摊计算结果单 {} 条标识的记录", x);
        x = DeleteServiceHelper.delete("sca_purchdiffalloc", filter.toArray());
        logger.info("【差异分摊计算】已删除差异分配单 {} 条标识的记录", x);

    }




}
