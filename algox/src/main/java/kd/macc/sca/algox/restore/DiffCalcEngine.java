/*
 * Runs the difference-allocation cost calculation and its preliminary check. Both entry points
 * build a DiffCalcContext with a task type and config id. doCalculate then runs that type's
 * ordered actions on one shared CostCalcResultManager and always ends with AfterCalcAction. A
 * failure marks the sca_taskrecord as failed and writes a message and diagnostic text to its
 * running or pending step. The full calculation also saves the calculation report and releases the
 * "diffcalc" mutex on the cost account on every exit.
 */
package kd.macc.sca.algox.restore;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.constants.RestoreCalcCheck;
import kd.macc.sca.algox.restore.action.AfterCalcAction;
import kd.macc.sca.algox.restore.action.IDiffCalcAction;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <pre>
 *     差异分摊成本计算引擎
 * </pre>
 */
public class DiffCalcEngine {

    private final static Log logger = LogFactory.getLog(DiffCalcEngine.class);

    /**
     * Unlike diffCalcCheck, failures are not rethrown here: the error is logged and written to the
     * task record, and null is returned.
     */
    public DiffCalcResult diffCalc(DiffCalcDataArgs costCalcArgs) {
        logger.info(buildLogMessage("DiffCalcCalc", costCalcArgs));
        DiffCalcContext context = new DiffCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(DiffCalcTaskType.DiffCalc);
        context.setTaskConfigId(RestoreCalcCheck.CALCTASKID);
        CostCalcResultManager resultManager = new CostCalcResultManager();
        try {
            long start=System.currentTimeMillis();
            logger.info("差异分摊计算开始：{}",costCalcArgs);
            DiffCalcResult result = doCalculate(context, resultManager);
            logger.info("差异分摊计算总耗时：{}",System.currentTimeMillis()-start);
            return result;
        } catch (Exception e) {
            logger.error("差异分摊计算报错："+e.getMessage(),e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e,costCalcArgs);
            return null;
        } finally {
            //在finally中释放网控
            logger.info("ActPeriodEndCalc-释放网控");
            // This save runs before the release; the release below runs even if the save throws.
            try {
                // Runs on every exit path, so the report is saved after both a successful and a
                // failed calculation.
                RestoreCalcReportHelper.saveDiffCalcReport(costCalcArgs.getCalcReportId(), BusinessDataServiceHelper.loadSingle(costCalcArgs.getTaskRecordId(),"sca_taskrecord"),costCalcArgs.getPeriodId());
            } finally {
                CalcMutexHelper.releaseXMutex("diffcalc", costCalcArgs.getCostaccountId());
            }
        }

    }

    /**
     * 差异分配核算计算合法性检查
     */
    public DiffCalcResult diffCalcCheck(DiffCalcDataArgs costCalcArgs) {
        // Same setup as diffCalc but with the check task type and config id; no report is saved
        // and no mutex released, and an exception is recorded on the task record and then
        // rethrown.
        logger.info(buildLogMessage("ActPeriodEndCalcCheck", costCalcArgs));
        DiffCalcContext context = new DiffCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(DiffCalcTaskType.DiffCalcCheck);
        context.setTaskConfigId(RestoreCalcCheck.CHECKTASKID);
        CostCalcResultManager resultManager = new CostCalcResultManager();
        try {
            return doCalculate(context, resultManager);
        } catch (Exception e) {
            logger.error(e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
            throw e;
        }
    }

    /**
     * 根据上下文的taskType获取相应的action列表，按照顺序执行action
     * 如果找到action设置的退出标志，终止下面的步骤
     *
     * @return 当前核算维度的计算结果汇总
     */
    private DiffCalcResult doCalculate(DiffCalcContext context, CostCalcResultManager resultManager) {
        logger.info("context.getTaskType() "+context.getTaskType());
        // The actions and their order come from IDiffCalcAction.create for the task type; every
        // action gets the same context and result manager.
        List<IDiffCalcAction> actions = IDiffCalcAction.create(context.getTaskType());
        try {
            for (IDiffCalcAction action : actions) {
                action.setContext(context);
                action.setResultManager(resultManager);
                logger.info("差异分摊计算doAction：{},开始",action.getClass());
                long start=System.currentTimeMillis();
                action.execute();
                logger.info("差异分摊计算doAction结束：{},结束:耗时:{}",action.getClass(),System.currentTimeMillis()-start);
                // An action can ask through the result manager to skip the rest; the loop stops
                // after that action, but AfterCalcAction in the finally block still runs.
                if (resultManager.isSkipNextAction()) {
                    break;
                }
            }
        }catch (Exception ex){
            logger.error("差异分摊-action计算出现错误",ex);
            DiffCalcResult result=resultManager.buildResult();
            result.setAllSuccess(false);
            throw ex;
        }finally {
            //运行完毕后执行收尾动作
            IDiffCalcAction action = new AfterCalcAction();
            action.setContext(context);
            //上下文未标记为已计算时，结果置为失败
            if(!context.isCalc()){
                // No result exists if nothing has built one yet, so one is built here before it is
                // flagged as failed, which keeps the next line from dereferencing null.
                if(resultManager.getResult()==null){
                    resultManager.buildResult();
                }
                resultManager.getResult().setAllSuccess(false);
            }
            action.setResultManager(resultManager);
            action.execute();
        }
        return resultManager.getResult();

    }


    /**
     * 异常信息报错
     */
    private void writeErroToTaskRecord(Long taskRecordId, Exception ex,DiffCalcDataArgs args) {
        // Nothing is recorded without a task record id or an exception.
        if (taskRecordId == null || ex == null)
            return;

        // Defaults: a generic localized message for the user and, as diagnostic text, the cause
        // message plus stack trace from wrapExceptionErrorInfo.
        String errormsg = ResManager.loadKDString("出现异常，请联系技术支持人员！","DiffCalcEngine_0","macc-sca-algox");
        String errInfo = wrapExceptionErrorInfo(ex);
        // A business exception with a non-empty message shows that message; with error code "cal"
        // the stack-trace text is kept, any other code replaces it with the plain message.
        if (ex instanceof KDBizException) {
            if (!StringUtils.isEmpty(ex.getMessage())) {
                errormsg = ex.getMessage();
                KDBizException kdex = (KDBizException) ex;
                if (!"cal".equals(kdex.getErrorCode().getCode()))
                    errInfo = ex.getMessage();
            }
        }else if (ex instanceof AlgoException) {
            // Searches the cause chain for a KDBizException, following at most six causes: i
            // counts down from 5 and the loop breaks once it drops below 0 after the sixth step.
            int i = 5;
            Throwable th = ex;
            while (th.getCause() != null) {
                th =th.getCause() ;
                if( th instanceof KDBizException){
                    break;
                }
                i--;
                if(i<0){
                    break;
                }
            }
            // If the search ended on a KDBizException with a message, that message replaces both
            // texts; otherwise the defaults stay.
            if( th instanceof KDBizException && !StringUtils.isEmpty(th.getMessage())){
                errormsg = th.getMessage();
                errInfo =th.getMessage();
            }
        }


        // Argument order matters: errormsg fills the errInfo parameter, stored in the step's
        // detail, while errInfo fills subParam, which is appended to subparam_tag.
        writeErrorTaskRecordByParam(taskRecordId,args,errormsg,errInfo,null);
    }

    /**
     * 将异常信息写入当前进度
     */
    private void writeErrorTaskRecordByParam(Long taskRecordId, DiffCalcDataArgs args,String errInfo,String subParam,String subNextEntity) {
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId, "sca_taskrecord",
                "id,progress,time,starttime,status,nextpagepara,"
                        + "entryentity.seq," + "entryentity.subname," + "entryentity.detailconfig," + "entryentity.substatus,"
                        + "entryentity.substarttime," + "entryentity.subtime," + "entryentity.detail,entryentity.subnextentity,entryentity.subparam,entryentity.subparam_tag");

        if(record == null){
            return;
        }
        // 更新任务状态为：计算失败
        Long time = TimeUtils.getSecond(record.getDate("starttime"), new Date());
        // A failure within the same second as the start would store 0 elapsed seconds; it is
        // raised to 1.
        if (Long.compare(0, time) == 0) {
            time = 1L;
        }

        // Marks the whole task as finished at 100% progress with status "3", the failed state.
        record.set("progress", 100);
        record.set("time", time);
        record.set("status", "3");
        // 获取最后未完成的步骤，如果全部完成了，则生成一个新的
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        DynamicObject doingEntry = null;
        // The first entry with substatus "2" ends the search; otherwise the earliest entry with
        // "1" is kept. For statuses 1, 2, 2 the second entry is chosen.
        for (DynamicObject entry : entrys) {
            if ("2".equals(entry.getString("substatus"))) {
                // 进行中
                doingEntry = entry;
                break;
            } else if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
                // 准备中
                doingEntry = entry;
            }
        }
        // With no running or preparing step, the last entry takes the error; an empty collection
        // gets a new entry named as a failed calculation, with seq 1.
        if (doingEntry == null) {
            if (!entrys.isEmpty()) {
                doingEntry = entrys.get(entrys.size() - 1);
            } else {
                doingEntry = entrys.addNew();
                doingEntry.set("subname", ResManager.loadKDString("计算失败","DiffCalcEngine_1","macc-sca-algox"));
                // After addNew, size already includes the new row.
                doingEntry.set("seq", entrys.size());
            }
        }
        if (doingEntry != null) {
            // 更新进度信息
            if (doingEntry.getInt("subtime") == 0) {
                doingEntry.set("substarttime", new Date());
                doingEntry.set("subtime", "1");
            }
            doingEntry.set("substatus", "3");
            // 计算失败，保存异常信息，detail 截断至255个字符
            doingEntry.set("detail",(errInfo.length() > 255 ? errInfo.substring(0,255) : errInfo));
            if(StringUtils.isNotEmpty(subNextEntity)) {
                doingEntry.set("subnextentity", subNextEntity);
            }
            // With a next entity the new text replaces the previous tag content; without one it is
            // appended. writeErroToTaskRecord passes null here, so its text is appended.
            String infoMsg = doingEntry.getString("subparam_tag");
            if(StringUtils.isNotEmpty(subNextEntity)){
                infoMsg = subParam;
            }else {
                infoMsg += subParam;
            }
            // subparam is cleared and the accumulated text goes to subparam_tag, capped at
            // 2,000,000 characters.
            doingEntry.set("subparam", "");
            doingEntry.set("subparam_tag", org.apache.commons.lang3.StringUtils.substring(infoMsg,0,2000000));
        }
        SaveServiceHelper.save(new DynamicObject[] { record });
    }

    /**
     * 捕捉异常和错误信息，用来方便排查
     */
    private String wrapExceptionErrorInfo(Exception ex) {
        StringBuilder erroStr = new StringBuilder();
        // Uses the direct cause's message when a cause exists, else the exception's localized
        // message or an empty string, followed by a newline and the full stack trace.
        String errormsg = ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
                : ex.getCause().getMessage();
        erroStr.append(errormsg).append('\n');
        erroStr.append(ExceptionUtils.getStackTrace(ex));
        return erroStr.toString();
    }

    private String buildLogMessage(String mothedName, DiffCalcDataArgs costCalcArgs) {
        // Builds a one-line summary of the check result, organization, cost account and period
        // ids, logged at the start of each entry point.
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("差异分摊计算-","DiffCalcEngine_2","macc-sca-algox")).append(mothedName).append(": ");
        sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
        sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
        sb.append("costAcct=").append(costCalcArgs.getCostaccountId()).append(", ");
        sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");
        return sb.toString();
    }


}
