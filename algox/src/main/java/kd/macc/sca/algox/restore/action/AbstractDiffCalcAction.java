/*
 * Base for the steps of the difference-allocation calculation. It holds the shared DiffCalcContext
 * and CostCalcResultManager, which must be set before execute runs doExecute. It also gives
 * subclasses common helpers. One builds the material-key map once and caches it in the context.
 * Others write debug logs, update task progress (stopping early when the task record is in status
 * "6"), and run SQL in its own transaction. It can also dispatch parallel scheduler jobs, poll
 * them until each reaches a terminal status, and clean up their stored parameters.
 */
package kd.macc.sca.algox.restore.action;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

/**
 * 差异计算动作抽象超类
 */
public abstract class AbstractDiffCalcAction implements IDiffCalcAction {
	public static final Log logger = LogFactory.getLog(AbstractDiffCalcAction.class);

	/**
	 * Scheduler task statuses treated as finished while polling. Every status except COMPLETED
	 * also counts as a failure.
	 */
	protected static final Set<String> completedTaskStatus = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
			add("COMPLETED");
			add("FAILED");
			add("TIMEOUT");
			add("ABORTED");
			add("SKIP");
		}
	};

	private DiffCalcContext context;

	private CostCalcResultManager resultManager;

	public DiffCalcContext getContext() {
		return context;
	}

	@Override
	public void setContext(DiffCalcContext context) {
		this.context = context;
	}

	public CostCalcResultManager getResultManager() {
		return resultManager;
	}

	@Override
	public void setResultManager(CostCalcResultManager resultManager) {
		this.resultManager = resultManager;
	}

	@Override
	public final void execute() {
		doExecute();
	}

	protected abstract void doExecute();

	public Map<String, MaterialCodeDto> getMaterialCodeMap() {
		// The map is built only on the first call and then read from the context. It returns null
		// while the context has no material level list.
		if (getContext().getMaterialCodeMap() == null) {
			if (getContext().getMatLvlList() == null) {
				return null;
			}
			// 上下文中尚无物料映射，按物料层级构建
			Map<String, MaterialCodeDto> materialCodeMap = Maps.newHashMapWithExpectedSize(128);
			for (List<MaterialCodeDto> mats : getContext().getMatLvlList()) {
				for (MaterialCodeDto material : mats) {
					materialCodeMap.put(material.getMaterialKey(), material);
				}
			}
			List<List<String>> nestMatGroups = getContext().getNestMatGroups();
			for (List<String> nestMatGroup : nestMatGroups) {
				for (String mat : nestMatGroup) {
					// Materials that appear in nested groups but not in any level are parsed from
					// their key string, so every nested key still resolves.
					if (!materialCodeMap.containsKey(mat)) {
						MaterialCodeDto material = DiffCalcHelper.getDiffMaterialDtoFromString(mat);
						materialCodeMap.put(mat, material);
					}
				}
			}
			getContext().setMaterialCodeMap(materialCodeMap);
		}
		return getContext().getMaterialCodeMap();
	}

	public void logDataSet(DataSet ds, String logName, DebugInfoMsgHandler msgHander) {
		DiffCalcDataArgs args = getContext().getInputArgs();
		// Debug logging only happens when a debug column value was supplied in the input
		// arguments.
		if (StringUtils.isEmpty(args.getDebugColValue())) {
			return;
		}
		DataSetXLogUtil.logDataSet(ds, args.getDebugColName(), args.getDebugColValue(), logName, msgHander);
	}

	public DataSetX logDataSetX(DataSetX dsx, String logName, DebugInfoMsgHandler msgHander) {
		DiffCalcDataArgs args = getContext().getInputArgs();
		// Unlike logDataSet, this returns the DataSetX, and callers must keep using the returned
		// instance.
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			dsx = DataSetXLogUtil.logDataSetX(dsx, args.getDebugColName(), args.getDebugColValue(), logName, msgHander);
		}
		return dsx;
	}

	/**
	 * <h3>当前任务结束后更新校验报告</h3>
	 *
	 */
	protected void saveDiffCalcReport() {
		RestoreCalcReportHelper.saveDiffCalcReport(getContext().getInputArgs().getCalcReportId(),
				BusinessDataServiceHelper.loadSingle(getContext().getInputArgs().getTaskRecordId(), "sca_taskrecord"));
	}

	/**
	 * <h3>更新计算进度及状态</h3>
	 *
	 */
	protected void updateTaskRecordProcess(int mProgess, String status) {
		DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "id,status",
				new QFilter("id", "=", context.getInputArgs().getTaskRecordId()).toArray());
		if (taskRecord != null) {
			String curStatus = taskRecord.getString("status");
			// Status "6" on the stored task record makes this action stop calculating and skip the
			// next action. It also copies that status to the in-memory header and writes neither
			// progress nor the report.
			if ("6".equals(curStatus)) {
				getContext().setCalc(false);
				getResultManager().setSkipNextAction(true);
				TaskRecordHeader taskRecordHeader = getResultManager().getTaskRecorder().getTaskRecord();
				if (taskRecordHeader != null) {
					taskRecordHeader.setStatus("6");
				}
				return;
			}
		}
		getResultManager().getTaskRecorder().upateTaskRecord(mProgess, status);
		saveDiffCalcReport();
	}

	/**
	 * Returns how many batches are actually needed when each holds ceil(total/batch) items. With
	 * batch 3 and total 10: patchSize 3 becomes 4, 10%4 is 2, so the result is 10/4+1=3. With
	 * batch 6 and total 10: patchSize 2, 10%2 is 0, so the result is 5. When batch divides total
	 * evenly, or total is 0, batch is returned. A batch of 0 or less gives 1.
	 */
	protected int getBatchAvgSize(int batch, int totalSize) {
		if (batch <= 0) {
			return 1;
		}
		int patchSize = totalSize / batch;
		if (totalSize != patchSize * batch) {
			patchSize++;
			if (totalSize % patchSize == 0) {
				return totalSize / patchSize;
			} else {
				return totalSize / patchSize + 1;
			}
		}
		return batch;
	}

	protected void executeBatch(String sql, List<Object[]> entrys) {
		// Runs in a new transaction, separate from any transaction the caller has open, on the
		// calculation database route.
		try (TXHandle handle = TX.requiresNew()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, entrys);
		}
	}

	protected void executeBatch(String sql) {
		try (TXHandle handle = TX.requiresNew()) {
			DB.execute(CommonUtils.getCalDBRouteKey(), sql);
		}
	}

	protected String sendTask(String taskName, Object params, int totalBatch, int currbatch, String taskClassName) {
		return sendTask(taskName,params,totalBatch,currbatch,taskClassName,null);
	}

	protected String sendTask(String taskName, Object params, int totalBatch, int currbatch, String taskClassName,Map<String, Object> values) {
		Map<String, Object> jobParams = new HashMap<>(10);
		jobParams.put("batchInfo", currbatch + "/" + totalBatch);
		// Extra values are merged after batchInfo and before the parameter, so a "batchInfo" key
		// in values replaces it. A "param" or "paramId" entry in values would itself be replaced.
		if(values!=null){
			jobParams.putAll(values);
		}
		try {
			// A Long is sent as a reference id, such as one made by genParParamDynId, while any
			// other object is sent as JSON text.
			if(params instanceof Long) {
				jobParams.put("paramId", params);
			}else {
				jobParams.put("param", JSONUtils.toString(params));
			}
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
		long timestamp = System.currentTimeMillis();
		JobInfo job = new JobInfo();
		String opName = ResManager.loadKDString("【{0}】，第【{1}】批，开始执行操作人:{2}", "CalcPartitionTaskAction_2",
				"macc-sca-mservice");
		// The job name carries the trace id and the dispatch timestamp so that batches of the same
		// task can be told apart in the scheduler.
		opName = MessageFormat.format(opName, taskName + ",TraceId:"
				+ RequestContext.get().getTraceId() + "/timestamp:"+timestamp, currbatch + "/" + totalBatch,
				RequestContext.get().getUserName());
		job.setName(opName);
		job.setJobType(JobType.BIZ);
		job.setParams(jobParams);
		job.setAppId("sca");
		job.setTaskClassname(taskClassName);
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		//分发任务
		return JobClient.dispatch(job);
	}

	/**
	 *获取任务
	 *是否执行完成
	 *
	 */
	protected void waitTaskExecute(String taskName, Set<String> taskIds,List<Long> paramIds) {
		Calendar calendar = Calendar.getInstance();
		// The calendar is set one hour back, so the failure check below only counts failed tasks
		// whose runtime falls within the last hour.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
		logger.info("this-task-is: {} total task size:{},taskID:{}", taskName,taskIds.size(), taskIds);
		boolean isSucc = true;
		try {
			while (true) {
				DynamicObjectCollection runningTasks;
				QFilter completedFilter = new QFilter("id", "in", taskIds);
				completedFilter.and("status", "in", completedTaskStatus);
				runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
				// The loop waits, checking every 5 seconds, until every given task id reports one
				// of completedTaskStatus.
				if (runningTasks.size() == taskIds.size()) {
					// 所有任务已经完成
					// 检查所有任务是否有失败情况
					QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
					failTtaskFilter.and("status", "in", new String[] {"FAILED", "TIMEOUT", "ABORTED", "SKIP"});
					failTtaskFilter.and("runtime", ">=", calendar.getTime());
					DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id",
							failTtaskFilter.toArray());
					if (failTasks != null && failTasks.size() > 0) {
						isSucc = false;
						// Marking the run as failed before throwing keeps the parameter rows for
						// failed jobs.
						throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
					}
					break;
				}
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					logger.error(e);
					throw new KDBizException(taskName + "task，PartitionTaskService.execute interrupt。");
				}
			}
		} finally {
			// 清理并行计算的参数数据
			if(!CadEmptyUtils.isEmpty(paramIds) && isSucc) {
				QFilter filter = new QFilter("id", "in", paramIds);
				int count = DeleteServiceHelper.delete("sca_parparam", filter.toArray());
				logger.info("【差异分摊计算】删除并行计算的日志 {} 条标识的记录",count);
			}

		}
	}

	/**
	 * Builds an unsaved sca_parparam object holding the parameter as JSON and appends it to dyns,
	 * so the caller must save dyns. The generated id is returned for use as a job's Long
	 * parameter.
	 */
	protected Long genParParamDynId(String type, Object param,List<DynamicObject> dyns) {
		Long id = ID.genLongId();
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sca_parparam");
		dyn.set("id", id);
		dyn.set("type", type);
		dyn.set("createtime",TimeServiceHelper.now());
		dyn.set("param_tag", JSON.toJSONString(param));
		dyns.add(dyn);
		return id;
	}


}
