/*
 * Runs the validity checks configured for finish or period-end calculation and records the outcome
 * on the task record and the shared context. It makes sure a check result id exists, builds a
 * CalcCheckContext from the input arguments, and runs each check action that CalcCheckHelper
 * returns. It then reads the fail and remind counts back from that check context. When checkWay is
 * 1 and any check fails, it sets the skip-next-action flag on the result manager.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.List;

import kd.bos.servicehelper.DBServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 合法性检查：执行完工结算（sca_finishcalc）或期末计算（sca_pdendcalc）配置的检查项；
 * 有检查不通过且不允许计算提示（checkWay 1）时，不再执行后续计算
 */
class CalcCheckAction extends AbstractCalcAction {

    @Override
    public Long getDetailTaskConfigId() {
        // Finish and period-end calculation use different task config ids, so each status update
        // lands on the detail of the task type being run.
        return getContext().isFinishCalc() ? FinshCalcCheck.CALCTASKCHECK : TaskHelper.PDENDENTRY_CHECK_TASKID;
    }

    @Override
    protected void doExecute() {
        long start = System.currentTimeMillis();
        CostCalcArgs args = getContext().getInputArgs();
        getResultManager().getTaskRecorder().upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        // A null id and a zero id both count as absent. In either case a new global id is written
        // back to args so the checks and the result manager share the same id.
        if (args.getCheckResultId() == null || args.getCheckResultId() == 0L) {
            args.setCheckResultId(DBServiceHelper.genGlobalLongId());
        }
        getResultManager().setCheckResultId(args.getCheckResultId());

        CalcCheckContext checkContext = new CalcCheckContext();
        String calType = getContext().isFinishCalc() ? "sca_finishcalc" : "sca_pdendcalc";
        checkContext.setCheckResultId(args.getCheckResultId());
        checkContext.setTaskId(args.getTaskRecordId());
        checkContext.setTaskType(calType);
        checkContext.setOrgId(args.getOrgId());
        checkContext.setCostAccountId(args.getCostAccountId());
        checkContext.setPeriodId(args.getPeriodId());
        checkContext.setCurrencyId(args.getCurrencyId());
        checkContext.setPeriodStartDate(args.getStartDate());
        checkContext.setPeriodEndDate(args.getEndDate());
        checkContext.setCheckMode(args.getCheckWay());
        checkContext.getManuOrgIds().addAll(args.getManuOrgIds());
        checkContext.getCostCenterIds().addAll(args.getCostCenterIds());
        List<AbstractCalcCheckAction> checkActions = CalcCheckHelper.getCheckActionList(checkContext, null, calType, "sca");
        for (AbstractCalcCheckAction checkAction : checkActions) {
            checkAction.execute();
        }
        // The counts are read from the check context only after every check action has run,
        // because the checks accumulate them there.
        getContext().setCheckNoPassCount(checkContext.getFailCount().intValue());
        getContext().setCheckRemaindCount(checkContext.getRemindCount().intValue());
        // Elapsed seconds by integer division, with a floor of 1: a 400 ms run records 1 and a
        // 2500 ms run records 2.
        getContext().setCusmTimeForCheck(Math.max(1L, (System.currentTimeMillis() - start) / 1000));

        // 不通过 3，只有提示 7，通过 4
        String status = getContext().getCheckNoPassCount() > 0 ? "3" : getContext().getCheckRemaindCount() > 0 ? "7" : "4";
        // Failures take precedence over reminders: 1 failure with 3 reminders gives status "3",
        // and 0 failures with 3 reminders gives "7".
        getResultManager().getTaskRecorder().upateTaskRecordDetail(getDetailTaskConfigId(), status);
        getResultManager().getTaskRecorder().upateTaskRecord(10, "2");
        // Only this blocking mode sets the skip flag; with any other checkWay, failures are
        // recorded and the flag is left as it was.
        if (args.getCheckWay() == 1 && getContext().getCheckNoPassCount() > 0) {
            getResultManager().setSkipNextAction(true);
        }
    }
}
