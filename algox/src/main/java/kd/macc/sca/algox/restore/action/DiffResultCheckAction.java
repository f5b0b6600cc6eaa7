/*
 * Runs the checks that follow a difference allocation calculation and records their outcome in
 * task records and calc report entries, but only when the context marks a calculation. It first
 * asks the fi/cal DiffActCostIsSameCheckService whether unit issue and unit balance actual costs
 * agree. It then runs ten named checks of DiffResultCheckTask, either one after another in-process
 * or as dispatched tasks, depending on a background parameter. If either step reports a warning,
 * the task progress is updated with 2 and "5". The inventoryCheck and costCheck report entries are
 * marked while their step runs and cleared at the end.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffCheckArgs;
import kd.macc.sca.algox.restore.action.task.DiffResultCheckTask;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DiffResultCheckAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(DiffResultCheckAction.class);

    /**
     * Background parameter whose value "0" skips the data checks; it defaults to "1".
     */
    private static final String DIFF_DATA_CHECK_KEY = "ScaDiffDataCheck";
    /**
     * Background parameter whose value "1" dispatches the checks as separate tasks; the default
     * "0" runs them in this thread.
     */
    private static final String DIFF_CHECK_CONCURRENT_KEY = "ScaDiffCheckConCur";

    @Override
    protected void doExecute() {
        if (!this.getContext().isCalc())
            return;
        logger.info("差异分摊计算结果检查--开始");
        long start = System.currentTimeMillis();
        DiffCalcDataArgs dataArgs =this.getContext().getInputArgs();
        // inventoryCheck is marked before the actual-cost comparison and costCheck before the data
        // checks, matching the order the two steps run in.
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.inventoryCheck.id);
        boolean diffAllocWarn = this.diffAllocCheck(dataArgs);
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.costCheck.id);
        boolean dataCheck = diffDataCheck(dataArgs);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.costCheck.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.inventoryCheck.id);

        // Either warning is enough: for example, a cost mismatch tip with zero data-check warnings
        // still updates the progress.
        if (dataCheck || diffAllocWarn) {
            updateTaskRecordProcess(2, "5");
        }
        logger.info("差异分摊计算结果检查--结束:{}",System.currentTimeMillis()-start);
    }

    /**
     * Copies only the period, date, org, cost account, currency and task record values that the
     * checks read.
     */
    private DiffCheckArgs getDiffCheckArgs( DiffCalcDataArgs dataArgs) {
        DiffCheckArgs args = new DiffCheckArgs();
        args.setCostaccountId(dataArgs.getCostaccountId());
        args.setCurrencyId(dataArgs.getCurrencyId());
        args.setEndDate(dataArgs.getEndDate());
        args.setOrgId(dataArgs.getOrgId());
        args.setPeriodId(dataArgs.getPeriodId());
        args.setPrePeriodId(dataArgs.getPrePeriodId());
        args.setStartDate(dataArgs.getStartDate());
        args.setTaskRecordId(dataArgs.getTaskRecordId());
        return args;
    }

    private boolean diffDataCheck( DiffCalcDataArgs dataArgs) {
        String param = CadBgParamUtils.getCadBgParamForString(DIFF_DATA_CHECK_KEY, "1");
        if ("0".equals(param)) {
            logger.info("成本计算后检查，不检查数据");
            return false;
        }
        String curItem = ResManager.loadKDString("计算后数据检查", "CalcDataCheckAction_0", "macc-sca-mservice");
        // The entry starts with status "2" and is set to "7" or "4" once the checks finish or
        // fail.
        long itemId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, Long.valueOf(0), "2");
        int warnSize = 0;
        DiffCheckArgs args = this.getDiffCheckArgs(dataArgs);
        try {
            if ("1".equals(CadBgParamUtils.getCadBgParamForString(DIFF_CHECK_CONCURRENT_KEY, "0"))) {
                // The same params map is passed to every sendTask call, with its "task" key
                // replaced before each one.
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(10);
                Set<String> taskIds = new HashSet<String>(16);
                int i = 0;
                String preTitle = ResManager.loadKDString("计算后数据检查", "CalcDataCheckAction_0", "macc-sca-mservice");
                String className = DiffResultCheckTask.class.getName();
                params.put("task", "downDiffprePeriodAndCurPeriodCheck");
                // i gives each dispatched task its own sequence number, from 1 through 10.
                taskIds.add(sendTask(preTitle + "-downDiffprePeriodAndCurPeriodCheck", args, 10, ++ i, className, params));
                params.put("task", "diffInAmtCheck");
                taskIds.add(sendTask(preTitle + "-diffInAmtCheck", args, 10, ++ i, className, params));
                params.put("task", "downDiffAllocFactCheck");
                taskIds.add(sendTask(preTitle + "-downDiffAllocFactCheck", args, 10, ++ i, className, params));
                params.put("task", "downDiffAllocInCheck");
                taskIds.add(sendTask(preTitle + "-downDiffAllocInCheck", args, 10, ++ i, className, params));
                params.put("task", "downDiffCalcCheck");
                taskIds.add(sendTask(preTitle + "-downDiffCalcCheck", args, 10, ++ i, className, params));

                params.put("task", "diffPrePeriodAndCurPeriodCheck");
                taskIds.add(sendTask(preTitle + "-diffPrePeriodAndCurPeriodCheck", args, 10, ++ i, className, params));
                params.put("task", "diffMergeDataCheck");
                taskIds.add(sendTask(preTitle + "-diffMergeDataCheck", args, 10, ++ i, className, params));
                params.put("task", "diffResultActCheck");
                taskIds.add(sendTask(preTitle + "-diffResultActCheck", args, 10, ++ i, className, params));
                params.put("task", "diffFactDataCheck");
                taskIds.add(sendTask(preTitle + "-diffFactDataCheck", args, 10, ++ i, className, params));
                params.put("task", "diffReportCheck");
                taskIds.add(sendTask(preTitle + "-diffReportCheck", args, 10, ++ i, className, params));
                // Blocks on all ten task ids before the item status is written. Only the
                // in-process branch adds up warning counts.
                waitTaskExecute(preTitle, taskIds, null);
            } else {
                DiffResultCheckTask task =new DiffResultCheckTask();
                // Each check returns its own warning count, and the counts are summed to decide
                // the item status.
                warnSize += task.check(args, "downDiffprePeriodAndCurPeriodCheck");
                warnSize += task.check(args, "diffInAmtCheck");
                warnSize += task.check(args, "downDiffAllocFactCheck");
                warnSize += task.check(args, "downDiffAllocInCheck");
                warnSize += task.check(args, "downDiffCalcCheck");

                warnSize += task.check(args, "diffPrePeriodAndCurPeriodCheck");
                warnSize += task.check(args,  "diffMergeDataCheck");
                warnSize += task.check(args,  "diffResultActCheck");
                warnSize += task.check(args,  "diffFactDataCheck");
                warnSize += task.check(args,  "diffReportCheck");
            }
        } catch (
                Exception ex) {
            // On failure the item is set to "7" with the error text, and the result reflects
            // warnings counted before the failure. For example, counts of 2, 0 and 1 followed by
            // an exception give 3, so the method returns true.
            logger.info("差异分摊-计算结果检查出现错误:" + ex.getMessage(), ex);
            String errorInfo = this.wrapExceptionErrorInfo(ex);
            this.getResultManager().getTaskRecorder().upateTaskRecordDetail(
                    Long.valueOf(itemId),
                    "7",
                    -1,
                    ResManager.loadKDString("检查项存在异常！", "DiffCalcEngine_0", "macc-sca-algox"),
                    errorInfo,
                    "",
                    false);
            return warnSize > 0;
        }
        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(Long.valueOf(itemId), warnSize > 0 ? "7" : "4");
        return warnSize > 0;
    }

    /**
     * Uses the cause's message when there is a cause, and otherwise the exception's localized
     * message or an empty string. It then appends the full stack trace after a newline.
     */
    private String wrapExceptionErrorInfo(Exception ex) {
        StringBuilder erroStr = new StringBuilder();
        String errormsg =
                (ex.getCause()) == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
                        : ex.getCause().getMessage();
        erroStr.append(errormsg).append('\n');
        erroStr.append(ExceptionUtils.getStackTrace(ex));
        return erroStr.toString();
    }

    /**
     * Records a CHECKACTRESULT entry and runs the remote comparison. It sets inventoryCheck to "4"
     * either way, then marks the entry "7" with the tip text when a mismatch is reported, or "4"
     * when none is.
     */
    private boolean diffAllocCheck(DiffCalcDataArgs dataArgs) {
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CHECKACTRESULT.getValue());
        Tuple2<Integer, Long> recorderTuple = this.getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem,
                DiffReportItemEnum.CHECKACTRESULT.getValue(), "2", null);
        String tip = checkByDiffAlloc(dataArgs);
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.inventoryCheck.id, "4");
        if (!StringUtils.isEmpty(tip)) {
            this.getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(), "7",
                    ((Integer) recorderTuple.t1).intValue(), ResManager.loadKDString("详情", "RestoreCalcProcessor_18", "macc-sca-algox"), tip, null, true);
            return true;
        } else {
            this.getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(), "4",
                    ((Integer) recorderTuple.t1).intValue(), null);
            return false;
        }
    }

    private static String checkByDiffAlloc(DiffCalcDataArgs dataArgs) {
        // The service answers with a string map, and any "success" value other than "true",
        // including a missing one, yields the mismatch message.
        Map<String, String> result = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "DiffActCostIsSameCheckService", "checkActCostIsSame",
                new Object[]{dataArgs.getCalcReportId(), dataArgs.getOrgId(), dataArgs.getCostaccountId(), null});
        StringBuilder alterSb = new StringBuilder();
        if (!"true".equals(result.get("success"))) {
            alterSb.append(ResManager.loadKDString("存在单位发出实际成本与单位结存实际成本不一致", "ActualPriceCheckHelper_0", "macc-sca-algox"));
        }
        return alterSb.toString();
    }

    /**
     * Builds a balance select in which rows of period periodNum report their own opening, receipt
     * and issue figures. Rows of any other period contribute their closing quantity and amount as
     * opening and zero movement. For example, with periodNum 5, a period 4 row gives periodendqty
     * as periodbeginqty and 0 as periodinqty.
     */
    private static String getBalSelectFields(int periodNum) {
        String select =
                "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,"
                        + "case when period = " + periodNum + " then periodbeginqty else periodendqty  end as periodbeginqty,"
                        + "case when period = " + periodNum + " then beginstandardcost + periodbegincostdiff else periodendstandardcost + periodendcostdiff end as periodbeginamount,"
                        + "case when period = " + periodNum + " then periodinqty else 0 end as periodinqty,"
                        + "case when period = " + periodNum + " then periodinstandardcost + periodincostdiff else 0 end as periodinamount,"
                        + "case when period = " + periodNum + " then periodissueqty else 0 end as periodoutqty,"
                        + "case when period = " + periodNum + " then periodissuestandardcost + periodissuecostdiff else 0 end as periodoutamount,"
                        + "periodendqty as periodendqty,periodendstandardcost + periodendcostdiff as periodendamount";
        return select;
    }

    /**
     * Same shape as getBalSelectFields but over the baseqty, standardcost and costdiff columns,
     * where the _in, _out and _bal suffixes stand for receipt, issue and closing.
     */
    private static String getNewBalSelectFields(int periodNum) {
        String select =
                "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,"
                        + "case when period = " + periodNum + " then baseqty else baseqty_bal  end as periodbeginqty,"
                        + "case when period = " + periodNum + " then standardcost + costdiff else standardcost_bal + costdiff_bal end as periodbeginamount,"
                        + "case when period = " + periodNum + " then baseqty_in else 0 end as periodinqty,"
                        + "case when period = " + periodNum + " then standardcost_in + costdiff_in else 0 end as periodinamount,"
                        + "case when period = " + periodNum + " then baseqty_out else 0 end as periodoutqty,"
                        + "case when period = " + periodNum + " then standardcost_out + costdiff_out else 0 end as periodoutamount,"
                        + "baseqty_bal as periodendqty,standardcost_bal + costdiff_bal as periodendamount";
        return select;
    }
}
