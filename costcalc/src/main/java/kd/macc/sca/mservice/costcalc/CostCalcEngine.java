/*
 * Runs the cost calculation tasks: month-end finish calculation, period-end processing, their
 * check-only variants, and an automatic finish calculation over several cost accounts. Each entry
 * point builds a CostCalcContext that holds the arguments, a task type, a task config id and a
 * report type, then hands it to doCalculate. doCalculate runs the ICalcAction list chosen by the
 * task type in order, then runs AfterCalcAction in its finally block. In each entry point's
 * finally block, the calc report is updated from counters the actions leave in the context, and
 * some entry points also release calculation mutexes. On failure the error is written into the
 * newest matching sca_taskrecord and the exception is rethrown.
 */
package kd.macc.sca.mservice.costcalc;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CalcReportHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.mservice.costcalc.action.AfterCalcAction;
import kd.macc.sca.mservice.costcalc.action.ICalcAction;

public class CostCalcEngine {

	private static final Log logger = LogFactory.getLog(CostCalcEngine.class);

	/**
	 * 月结
	 */
	public CostCalcResult finishCalc(CostCalcArgs costCalcArgs) {

		// The arguments are logged before checkWay and calc are overwritten, so the logged isCalc
		// is the caller's value, not the forced true.
		logger.info(buildLogMessage("finishCalc", costCalcArgs));
		
		// Check way 1 with calc=true marks a real calculation; the check-only entry points set 0
		// and false instead.
		costCalcArgs.setCheckWay(1);
		costCalcArgs.setCalc(true);
		CostCalcContext context = new CostCalcContext();
		context.setInputArgs(costCalcArgs);
		// The task type decides which actions doCalculate runs; report type "2" is shared with
		// finishCalcCheck, period-end uses "1" and the automatic run uses "3".
		context.setTaskType(CalcTaskType.FinishCalc);
		context.setTaskConfigId(FinshCalcCheck.CALCTASKID);
		context.setReportType("2");

		CostCalcResultManager resultManager = new CostCalcResultManager();
		try {
			return doCalculate(context, resultManager);
		} catch (Throwable e) {
			logger.error("成本计算错误，", e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
			throw e;
		} finally {
			// The "finish" locks are released whether the calculation returned or threw, although
			// this method never acquires them.
			CalcMutexHelper.releaseXMutex("finish", costCalcArgs.getCostAccountId());
			Set<Long> manuOrgIds = costCalcArgs.getManuOrgIds();
			boolean enableMulFactory = CostAccountHelper
					.isEnableMulFactory(costCalcArgs.getCostAccountId());
			CalcMutexHelper.releaseMuteFromSet("finish", enableMulFactory,
					costCalcArgs.getCostAccountId(), manuOrgIds);
			// Runs even after a failure, so the report receives whatever check counts the actions
			// had reached; each Integer counter is read with intValue() and widened to long.
			CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
					costCalcArgs.getCheckReportId(), (long) context.getCheckNoPassCount().intValue(),
					(long) context.getCheckRemaindCount().intValue(), (long) context.getCalcCheckRemaindCount().intValue(),
					context.getCusmTimeForCheck());
		}

	}

	public String autoFinishCalc(Long orgId, List<Long> accountIds,String operType) {
		// The result string is JSON: a map from cost account id to the number of cost objects
		// calculated, plus an "error" key when no argument list could be built.
		logger.info(ResManager.loadKDString("计算方法ensureFinishCalc传入核算组织ID","CostCalcEngine_0","macc-sca-mservice")+orgId+
				ResManager.loadKDString(",成本账簿id:","CostCalcEngine_1","macc-sca-mservice")+StringUtils.join(accountIds,","));

		CostCalcResult result = new CostCalcResult();
		CostRealtimeCalcBuilder calcBuilder = new CostRealtimeCalcBuilder();
		// Filled by getFinishCalcList and keyed by cost account id; it is later used to find which
		// auto-calc log rows to update for each account.
		Map<Long,Map<Long,List<Long>>> accountOrderEntryIdMap =Maps.newHashMapWithExpectedSize(2);
		List<CostCalcArgs> costCalcArgsList = calcBuilder.getFinishCalcList(orgId, accountIds,operType,accountOrderEntryIdMap);
		// Records, per cost account, the cost object count after a completed calculation, or 0
		// after an exception; accounts skipped because of the lock get no entry.
		Map<Long,Integer> costaccountExecuteMap =Maps.newHashMapWithExpectedSize(10);
		// An empty list and a null list both skip the loop, but only null adds "error":"mutex" to
		// the output.
		if (costCalcArgsList != null && !costCalcArgsList.isEmpty()) {
			for (CostCalcArgs costCalcArgs : costCalcArgsList) {
				logger.info(buildLogMessage("realtimeFinishCalc", costCalcArgs));
				costCalcArgs.setCheckWay(1);
				costCalcArgs.setCalc(true);
				CostCalcContext context = new CostCalcContext();
				context.setInputArgs(costCalcArgs);
				context.setTaskType(CalcTaskType.RealtimeFinishCalc);
				context.setTaskConfigId(FinshCalcCheck.CALCTASKID);
				context.setReportType("3");

				Long coustAccountId = costCalcArgs.getCostAccountId();
				CostCalcResultManager resultManager = new CostCalcResultManager();

				// A non-empty lockErr means another run holds the account's "finish" lock; the
				// account is skipped for this call and its logs are marked FAIL so it can be
				// retried.
				String lockErr = CalcMutexHelper.checkAndRequireXMutex("finish", coustAccountId);
				if (kd.bos.util.StringUtils.isNotEmpty(lockErr)) {//有锁
					logger.info(ResManager.loadKDString("完工结算(costAccountId=","CostCalcEngine_2","macc-sca-mservice") + coustAccountId + ResManager.loadKDString(")仍然在锁状态中，请继续等待....","CostCalcEngine_3","macc-sca-mservice"));
					List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
					calcBuilder.updateAutoCalcLog(needUpdateLogIds,AutoCalcStatusEnum.FAIL.getValue(),ResManager.loadKDString("获取完工结算锁失败，需要稍后再试。","CostCalcEngine_16","macc-sca-mservice"));
				} else {
					try {
						// Each account gets its own context and result manager, so counters and
						// results from one account never leak into the next.
						result = doCalculate(context, resultManager);
						costaccountExecuteMap.put(costCalcArgs.getCostAccountId(),costCalcArgs.getCostObjectIds().size());
						logger.info(ResManager.loadKDString("工单关闭自动结算结果:","CostCalcEngine_4","macc-sca-mservice")+ SerializationUtils.toJsonString(result));

						// Success needs both all-success and at least one calc result id; for
						// example, an all-success run that produced no result ids still marks its
						// logs FAIL.
						if (result.isAllSuccess() && !result.getCalcResultIds().isEmpty()) {
							List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
							calcBuilder.updateAutoCalcLog(needUpdateLogIds,AutoCalcStatusEnum.SUCCESS.getValue()," ");
						} else {
							List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
							calcBuilder.updateAutoCalcLog(needUpdateLogIds,AutoCalcStatusEnum.FAIL.getValue(),ResManager.loadKDString("计算中存在失败的情况，需要重新发起。","CostCalcEngine_17","macc-sca-mservice"));
						}

					} catch (Exception e) {
						writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
						costaccountExecuteMap.put(costCalcArgs.getCostAccountId(),0);
						logger.error(ResManager.loadKDString("自动完工计算调用出现错误：","CostCalcEngine_5","macc-sca-mservice")+e);

						List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
						calcBuilder.updateAutoCalcLog(needUpdateLogIds,AutoCalcStatusEnum.FAIL.getValue(),ResManager.loadKDString("完工结算出现错误：","CostCalcEngine_18","macc-sca-mservice") + e.getMessage());

					} finally {
						// 释放锁
						CalcMutexHelper.releaseXMutex("finish", coustAccountId);
						// The report is updated after the lock is released, once per account,
						// using that account's own context counters.
						CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
								costCalcArgs.getCheckReportId(), (long) context.getCheckNoPassCount().intValue(),
								(long) context.getCheckRemaindCount().intValue(), (long) context.getCalcCheckRemaindCount().intValue(),
								context.getCusmTimeForCheck());
					}
				}
			}

		}
		// For example, two accounts where account 101 calculated 5 objects and account 102 threw
		// give {"calcExec":{"101":5,"102":0}}.
		JSONObject json = new JSONObject();
		json.put("calcExec",costaccountExecuteMap);
		if(costCalcArgsList == null){
			json.put("error","mutex");
		}
		return json.toString();
	}

	/**
	 * 期末处理
	 */
	public CostCalcResult periodEndCalc(CostCalcArgs costCalcArgs) {

		logger.info(buildLogMessage("periodEndCalc", costCalcArgs));
		
		// Unlike the finish paths, checkWay and calc are left as the caller set them.
		CostCalcContext context = new CostCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(CalcTaskType.PeriodEndCalc);
		context.setTaskConfigId(TaskHelper.PDEND_TASKID);
		context.setReportType("1");

		CostCalcResultManager resultManager = new CostCalcResultManager();
		try {
			return doCalculate(context, resultManager);
		} catch (Throwable e) {
			logger.error(e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
			throw e;
		} finally {
			Set<Long> manuOrgIds = costCalcArgs.getManuOrgIds();
			// The account id is converted to a Long through its string form before the
			// multi-factory lookup.
			boolean enableMulFactory = CostAccountHelper
					.isEnableMulFactory(Long.valueOf(String.valueOf(costCalcArgs.getCostAccountId())));
			// Only the "pdend" locks tied to the manufacturing org set are released here; there is
			// no single-account lock release as in finishCalc.
			CalcMutexHelper.releaseMuteFromSet("pdend", enableMulFactory,
					costCalcArgs.getCostAccountId(), manuOrgIds);
			CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
					costCalcArgs.getCheckReportId(), (long) context.getCheckNoPassCount().intValue(),
					(long) context.getCheckRemaindCount().intValue(), (long) context.getCalcCheckRemaindCount().intValue(),
					context.getCusmTimeForCheck());
		}
	}

	/**
	 * 月结校验
	 */
	public CostCalcResult finishCalcCheck(CostCalcArgs costCalcArgs) {

		logger.info(buildLogMessage("finishCalcCheck", costCalcArgs));

		// A check-only run: no calculation, a fresh start time, and no task config id on the
		// context.
		costCalcArgs.setCheckWay(0);
		costCalcArgs.setCalc(false);
		costCalcArgs.setStartTime(new Date());
		
		CostCalcContext context = new CostCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(CalcTaskType.FinishCalcCheck);
		context.setReportType("2");

		CostCalcResultManager resultManager = new CostCalcResultManager();
		try {
			return doCalculate(context, resultManager);
		} catch (Throwable e) {
			logger.error(e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
			throw e;
		} finally {
			// No mutex is released here, since check runs do not go through the lock release used
			// by the calculation paths.
			CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
					costCalcArgs.getCheckReportId(), (long) context.getCheckNoPassCount().intValue(),
					(long) context.getCheckRemaindCount().intValue(), (long) context.getCalcCheckRemaindCount().intValue(),
					context.getCusmTimeForCheck());
		}
	}

	/**
	 * 期末校验
	 */
	public CostCalcResult periodEndCalcCheck(CostCalcArgs costCalcArgs) {

		logger.info(buildLogMessage("periodEndCalcCheck", costCalcArgs));
				
		// Unlike finishCalcCheck, this path sets the period-end task config id and leaves
		// startTime untouched.
		costCalcArgs.setCheckWay(0);
		costCalcArgs.setCalc(false);

		CostCalcContext context = new CostCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(CalcTaskType.PeriodEndCalcCheck);
		context.setTaskConfigId(TaskHelper.PDEND_TASKID);
		context.setReportType("1");

		CostCalcResultManager resultManager = new CostCalcResultManager();
		try {
			return doCalculate(context, resultManager);
		} catch (Throwable e) {
			logger.error(e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
			throw e;
		} finally {
			CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(),
					costCalcArgs.getCheckReportId(), (long) context.getCheckNoPassCount().intValue(),
					(long) context.getCheckRemaindCount().intValue(), (long) context.getCalcCheckRemaindCount().intValue(),
					context.getCusmTimeForCheck());
		}
	}

	private String buildLogMessage(String mothedName, CostCalcArgs costCalcArgs) {
		StringBuilder sb = new StringBuilder();
		// Produces one line of roughly the form "prefix methodName: isCalc=..., ..." for the entry
		// points' info logs.
		sb.append(ResManager.loadKDString("成本计算-","CostCalcEngine_12","macc-sca-mservice")).append(mothedName).append(": ");
		sb.append("isCalc=").append(costCalcArgs.isCalc()).append(", ");
		sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
		sb.append("matCal='").append(costCalcArgs.getMatCalType()).append("', ");
		sb.append("mfgCal='").append(costCalcArgs.getMfgCalType()).append("', ");
		sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
		sb.append("costAcct=").append(costCalcArgs.getCostAccountId()).append(", ");
		sb.append("costtype=").append(costCalcArgs.getCostTypeId()).append(", ");
		sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");
		sb.append("manuOrgId=").append(costCalcArgs.getManuOrgId()).append(", ");
		// A null and an empty collection both print "=null"; up to 10 cost centers are listed,
		// while more are logged by count only, for example 12 gives "costCenters.size=12".
		if (costCalcArgs.getCostCenterIds() == null || costCalcArgs.getCostCenterIds().isEmpty()) {
			sb.append("costCenters=null, ");
		} else if (costCalcArgs.getCostCenterIds().size() <= 10) {
			sb.append("costCenters=[").append(StringUtils.join(costCalcArgs.getCostCenterIds().toArray(), ","))
					.append("], ");
		} else {
			sb.append("costCenters.size=").append(costCalcArgs.getCostCenterIds().size()).append(", ");
		}
		if (costCalcArgs.getCostObjectIds() == null || costCalcArgs.getCostObjectIds().isEmpty()) {
			sb.append("costObjects=null, ");
		} else if (costCalcArgs.getCostObjectIds().size() <= 50) {
			sb.append("costObjects=[").append(StringUtils.join(costCalcArgs.getCostObjectIds().toArray(), ","))
					.append("]");
		} else {
			sb.append("costObjects.size=").append(costCalcArgs.getCostObjectIds().size());
		}
		return sb.toString();
	}

	/**
	 * 执行请求的成本计算任务
	 */
	private CostCalcResult doCalculate(CostCalcContext context, CostCalcResultManager resultManager) {
		CostCalcResult result = new CostCalcResult();
		// The result object is placed in the manager before any action runs, so actions can record
		// into it, and buildResult finishes it afterwards.
		resultManager.setResult(result);

		boolean isSuccess = true;
		// The action list is built outside the try block, so a failure while creating it skips
		// both the error recording and AfterCalcAction.
		List<ICalcAction> actions = ICalcAction.create(context.getTaskType());
		try {
			for (ICalcAction action : actions) {
				action.setContext(context);
				action.setResultManager(resultManager);
				action.execute();

				// Any action can end the chain early by setting the skip flag; the later actions
				// do not run, but AfterCalcAction still does.
				if (resultManager.isSkipNextAction()) {
					break;
				}
			}
		} catch (Exception ex) {
			logger.error("成本计算出现错误：{}", ex.getMessage());
			isSuccess = false;
			String errMsg = getExceptionErrorInfo(ex);
			// A KDBizException with a non-empty message is recorded as its plain message; any
			// other exception is recorded as its message plus the full stack trace.
			if (ex instanceof KDBizException && !StringUtils.isEmpty(ex.getMessage())) {
				errMsg = ex.getMessage();
			}
			long currentDetailId = resultManager.getTaskRecorder().getCurrentTaskRecordDetail();
			// The error is attached to whichever task record detail was current when the action
			// failed.
			resultManager.getTaskRecorder().insertCalcErrorInfo(currentDetailId, 0L, errMsg);
			// Rethrowing lets the entry points also mark the whole task record as failed through
			// writeErroToTaskRecord.
			throw ex;
		} finally {
			// 执行结束之后的动作
			ICalcAction action = new AfterCalcAction();
			action.setContext(context);
			action.setResultManager(resultManager);
			action.execute();
		}
		// Reached only when no exception escaped the action loop.
		return resultManager.buildResult(isSuccess);
	}

	private void writeErroToTaskRecord(Long taskRecordId, Throwable ex) {
		// Without a task record id or an exception there is nothing to record, so the call returns
		// quietly.
		if (taskRecordId == null) {
			return;
		}
		if (ex == null) {
			return;
		}
		String errormsg = null;
		String errInfo = getExceptionErrorInfo(ex);
		// Both the detail text and the tag get the same string: the business message for a
		// KDBizException with text, otherwise message plus stack trace.
		if (ex instanceof KDBizException && !StringUtils.isEmpty(ex.getMessage())) {
			errormsg = ex.getMessage();
			errInfo = ex.getMessage();
		} else {
			errormsg = errInfo;
		}
		writeErroToTaskRecord(taskRecordId, ex, errInfo, errormsg);
	}

	private void writeErroToTaskRecord(Long taskRecordId, Throwable ex, String errInfo, String errMsg) {
		QFilter filter = new QFilter("id", "=", taskRecordId);
		// Loads the record by id, newest start time first, and updates only the first row; if none
		// is found, nothing is written.
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
				"id,progress,time,starttime,status,entryentity.subname,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,"
						+ "entryentity.subtime,entryentity.detail,entryentity.subparam," + "entryentity.subparam_tag",
				new QFilter[] { filter }, "starttime desc");
		if (records == null || records.length == 0) {
			return;
		}
		DynamicObject record = records[0];
		// The whole record is marked finished with status "3", and its time is the seconds from
		// starttime to now.
		record.set("progress", 100);
		record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
		record.set("status", "3");
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");

		DynamicObject doingEntry = null;
		// 记录正在执行的阶段，如果没有执行阶段（即阶段都没开始），取最后一个阶段，如果没有阶段，添加一个
		for (DynamicObject entry : entrys) {
			if ("2".equals(entry.getString("substatus"))) {
				doingEntry = entry;
				break;
			} else if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
				doingEntry = entry;
			}
		}
		if (doingEntry == null) {
			if (!entrys.isEmpty()) {
				doingEntry = entrys.get(entrys.size() - 1);
			} else {
				doingEntry = entrys.addNew();
				doingEntry.set("subname", ResManager.loadKDString("计算过程调度","CostCalcEngine_13","macc-sca-mservice"));
			}
		}
		if (doingEntry != null) {
			// A stage that never recorded any time is given a start time of now and a subtime of
			// 1, so the failure shows against a started stage.
			if (doingEntry.getInt("subtime") == 0) {
				doingEntry.set("substarttime", new Date());
				doingEntry.set("subtime", "1");
			}
			doingEntry.set("substatus", "3");
			// detail keeps at most the first 255 characters, while subparam_tag receives the full
			// message.
			doingEntry.set("detail", errInfo.length() > 255 ? errInfo.substring(0, 255) : errInfo);
			doingEntry.set("subparam_tag", errMsg);
		}
		SaveServiceHelper.save(new DynamicObject[] { record });
	}

	private String getExceptionErrorInfo(Throwable ex) {
		StringBuilder erroStr = new StringBuilder();
		// The cause's message is preferred; when a cause exists but has a null message,
		// StringBuilder appends the text "null".
		String errormsg = ex.getCause() == null
				? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
				: ex.getCause().getMessage();
		erroStr.append(errormsg).append("\n");
		erroStr.append(toStackTrace(ex));
		return erroStr.toString();
	}

	private String toStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);
		// Any failure while printing the trace yields an empty string, so error recording itself
		// does not throw from here.
		try {
			e.printStackTrace(writer);
			return sw.toString();
		} catch (Exception e1) {
			return "";
		}
	}

}
