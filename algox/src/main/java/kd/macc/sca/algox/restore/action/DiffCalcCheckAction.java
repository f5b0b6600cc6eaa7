/*
 * Runs the configured pre-allocation checks for a difference calculation and decides whether
 * allocation goes on. It does nothing for a diff-check run or when the context already says not to
 * calculate. Otherwise it builds a CalcCheckContext from the input args and executes each check
 * action obtained from CalcCheckHelper. It then copies the fail and remind counts into the shared
 * context and sets isCalc to whether no check failed. When checkWay is 1 it also records the check
 * and its outcome as a task-record entry. Every run that reaches the checks ends by updating the
 * task header.
 */
package kd.macc.sca.algox.restore.action;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.check.CalcCompleteCheck;
import kd.macc.sca.algox.restore.check.DiffAllocVoucherCheck;
import kd.macc.sca.algox.restore.check.ForwardVoucherCheck;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

import net.sf.json.JSONObject;

public class DiffCalcCheckAction extends AbstractDiffCalcAction {



    @Override
    protected void doExecute() {

        // 差异检查场景，跳过
        if (getContext().isDiffCheck()) {
            return;
        }

        // 根据校验结果判断是否继续分摊
        if (!getContext().isCalc()) {
            return;
        }
        // Marks the calcCheck report step before the checks run; clearReportEntryById on the same
        // id follows once they finish.
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.calcCheck.id);

        // Only checkWay 1 writes a task-record entry for the check; it is opened with status "2"
        // and closed further down.
        if(getContext().getInputArgs().getCheckWay() == 1){
            String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CALCTASKCHECK.getValue());
            getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem,DiffReportItemEnum.CALCTASKCHECK.getValue(),"2");
        }

        DiffCalcDataArgs args = getContext().getInputArgs();

        // 校验上下文
        String calType = "sca_differencecalcwizards";
        CalcCheckContext calcCheckContext = getCalcCheckContext(calType);
        List<AbstractCalcCheckAction> checkActionList = CalcCheckHelper.getCheckActionList(calcCheckContext, args.getCheckItemList(), calType,
                "sca");
        for (AbstractCalcCheckAction action : checkActionList) {

            // For a run limited to specified materials, both voucher checks get check level "1".
            if(args.isSpecifyMatCalc()){
                if(action instanceof ForwardVoucherCheck) ((ForwardVoucherCheck)action).getSingleCheckContext().setCheckLevel("1");
                if(action instanceof DiffAllocVoucherCheck) ((DiffAllocVoucherCheck)action).getSingleCheckContext().setCheckLevel("1");
            }

            if(action instanceof CalcCompleteCheck){
                // A non-null but empty material code map sets the completeness check to level "1".
                // A null map leaves its level as configured.
                if(getMaterialCodeMap() != null && getMaterialCodeMap().isEmpty()){
                    ((CalcCompleteCheck)action).getSingleCheckContext().setCheckLevel("1");
                }
            }

            action.execute();
        }

        // Counts are read from the first action's context only. With no actions, the shared
        // context keeps its earlier counts.
        if (!CadEmptyUtils.isEmpty(checkActionList)) {
            Long failCount = checkActionList.get(0).getContext().getFailCount();
            Long remindCount = checkActionList.get(0).getContext().getRemindCount();
            // Each Long count is turned into an int through its decimal text.
            getContext().setCheckNoPassCount(Integer.parseInt(String.valueOf(failCount)));
            getContext().setCheckRemaindCount(Integer.parseInt(String.valueOf(remindCount)));
        }

        getContext().getInputArgs().setCheckResultId(args.getCheckReportId());
        // Allocation continues only when no check failed; reminders alone do not stop it.
        getContext().setCalc(getContext().getCheckNoPassCount() == 0);

        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.calcCheck.id);

        if (getContext().getInputArgs().getCheckWay() == 1){
            // Failures outrank reminders. For example, 0 failures and 2 reminders give "7", 1
            // failure gives "3" whatever the reminders, and none of either gives "4".
            String checkSattus = "4";
            if(getContext().getCheckNoPassCount() > 0){
                checkSattus = "3";
            }else if(getContext().getCheckRemaindCount() > 0){
                checkSattus = "7";
            }

            // Only an outcome other than "4" gets a detail label and a next-page parameter
            // carrying the check report id.
            if("4".equals(checkSattus)){
                getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CALCTASKCHECK.getValue(),checkSattus);
            }else {
                String detail = ResManager.loadKDString("检查报告","DiffCalcCheckAction_0","macc-sca-algox",new Object[]{});
                JSONObject nextPagePara = new JSONObject();
                nextPagePara.accumulate("checkResultId",args.getCheckReportId().toString());
                getResultManager().getTaskRecorder().upateTaskRecordDetailPara(DiffReportItemEnum.CALCTASKCHECK.getValue(),checkSattus, detail, nextPagePara.toString());
            }
            this.updateTaskRecordProcess(10, "2");

        }


        getResultManager().getTaskRecorder().upateTaskRecordHander(getContext().getInputArgs().getCheckResultId(), getContext());

    }


    private CalcCheckContext getCalcCheckContext(String calType){

        DiffCalcDataArgs args = getContext().getInputArgs();

        CalcCheckContext calcCheckContext = new CalcCheckContext();
        // The whole input args object is serialized to JSON and handed to the checks as their
        // parameters.
        calcCheckContext.setCheckParamJs(JSONObject.fromObject(SerializationUtils.toJsonString(args)));
        calcCheckContext.setCheckResultId(args.getCheckReportId());
        calcCheckContext.setTaskId(args.getTaskRecordId());
        calcCheckContext.setTaskType(calType);
        // A fresh global id is generated on each call.
        calcCheckContext.setGlobalId(DBServiceHelper.genGlobalLongId());
        calcCheckContext.setOrgId(args.getOrgId());
        calcCheckContext.setCostAccountId(args.getCostaccountId());
        calcCheckContext.setPeriodId(args.getPeriodId());
        calcCheckContext.setCurrencyId(args.getCurrencyId());
        calcCheckContext.setPeriodStartDate(args.getStartDate());
        calcCheckContext.setPeriodEndDate(args.getEndDate());
        calcCheckContext.setCheckMode(args.getCheckWay());
        calcCheckContext.getParams().put("EnableFactory", args.isEnableFactory());
        // Manufacturing org ids come from the keys of the org-to-cost-type map.
        calcCheckContext.getManuOrgIds().addAll(args.getManuorgToCosttypeMap().keySet());
        return calcCheckContext;

    }


}
