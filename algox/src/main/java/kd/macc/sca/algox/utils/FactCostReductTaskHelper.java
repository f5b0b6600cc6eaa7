/*
 * Creates and maintains the stored records that follow a cost reduction run: a report header in
 * sca_reductreport and a task record in sca_taskrecord whose entries track each step. Init methods
 * save a new record and return its generated id. saveTaskRecordEntry adds a step entry and returns
 * its seq, and later updates find that entry again by the seq together with the task config entry
 * id to set status, times and large text. upateTaskRecord advances overall progress and status,
 * the error writers mark the last entry failed, and updateCalcRreport copies the whole task record
 * into the report. The remaining methods query a report's sca_costrecovry rows and resolve a cost
 * account's currency; no state is kept in memory, so calls are linked only through the ids they
 * pass.
 */
package kd.macc.sca.algox.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;

import net.sf.json.JSONObject;

/**
 * Holder of static helpers only; every method reads or writes records through the platform service
 * helpers.
 */
public class FactCostReductTaskHelper {

	/**
	 * Builds and saves a new sca_reductreport header from the form model and returns its generated
	 * id, which callers later pass to updateCalcRreport. The model must hold currency, org,
	 * costaccount and period, because their primary keys are read without a null check; prdorg is
	 * optional and left unset when empty. The header starts with usetime 0, progress 0, type "2"
	 * and billtype "2", and the task name comes from the sca_taskconfig row for taskId.
	 */
	public static Long initCalcReport(Long taskId,IDataModel model, Date calTime) {
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");

		DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
		// The id is generated before saving so it can be returned without reloading the record.
		Long id = DBServiceHelper.genGlobalLongId();
		calcReport.set("id", id);
		calcReport.set("taskname", taskConfig.getString("name"));
		calcReport.set("starttime", calTime);
		calcReport.set("usetime", 0);
		calcReport.set("type", "2");
		calcReport.set("progress", 0);
		calcReport.set("billtype", "2");
		calcReport.set("executor", RequestContext.get().getUserId());
		DynamicObject currency = model.getDataEntity().getDynamicObject("currency");
		calcReport.set("currency", currency.getPkValue());
		DynamicObject org = model.getDataEntity().getDynamicObject("org");
		 Object pkId = org.getPkValue();
		calcReport.set("org",pkId);
		DynamicObject acct = model.getDataEntity().getDynamicObject("costaccount");
		calcReport.set("costaccount", acct.getPkValue());
		DynamicObject prdorg = model.getDataEntity().getDynamicObject("prdorg");
		if (prdorg != null) {
			calcReport.set("prdorg",prdorg.getPkValue());
		}
		DynamicObject period = model.getDataEntity().getDynamicObject("period");
		calcReport.set("period", period.getPkValue());
		// Copies each related cost account row into the new report's collection by its fbasedataid
		// value; an empty or missing model collection leaves the report's collection empty.
		DynamicObjectCollection relaCostaccount = calcReport.getDynamicObjectCollection("relacostaccount");
		DynamicObjectCollection modelRelaCostaccount = model.getDataEntity().getDynamicObjectCollection("relacostaccount");
		if (modelRelaCostaccount != null && modelRelaCostaccount.size() > 0) {
			for (DynamicObject dyn : modelRelaCostaccount) {
				DynamicObject obj = relaCostaccount.addNew();
				obj.set("fbasedataid", dyn.getDynamicObject("fbasedataid"));
			}
		}

		SaveServiceHelper.save(new DynamicObject[] { calcReport });
		return id;
	}

	/**
	 *
	 * @param taskId
	 * @param paramObj 含 currency、calOrgId、costAccountId、periodId，可选 manuOrgId
	 * @return
	 */
	public static Long initCostReductReport(Long taskId,JSONObject paramObj) {
		// Fills the same header as initCalcReport, but from JSON parameters instead of a form
		// model, and takes the start time from TimeServiceHelper.now() instead of a passed date.
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");

		DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
		Long id = DBServiceHelper.genGlobalLongId();
		calcReport.set("id", id);
		calcReport.set("taskname", taskConfig.getString("name"));
		calcReport.set("starttime", TimeServiceHelper.now());
		calcReport.set("usetime", 0);
		calcReport.set("type", "2");
		calcReport.set("progress", 0);
		calcReport.set("billtype", "2");
		calcReport.set("executor", RequestContext.get().getUserId());
		calcReport.set("currency",paramObj.getLong("currency"));
		calcReport.set("org", paramObj.getLong("calOrgId"));
		calcReport.set("costaccount", paramObj.getLong("costAccountId"));
		// When manuOrgId is absent, prdorg is written as 0, whereas initCalcReport leaves it
		// unset.
		if (paramObj.containsKey("manuOrgId")) {
			calcReport.set("prdorg",paramObj.getLong("manuOrgId"));
		}else{
			calcReport.set("prdorg", 0);
		}
		calcReport.set("period", paramObj.getLong("periodId"));
		SaveServiceHelper.save(new DynamicObject[] { calcReport });
		return id;
	}

	/**
	 * Differs from initCalcReport only in the task name and the billtype. The name is a fixed
	 * localized text rather than the task config's name, and billtype is "1" instead of "2".
	 */
	public static Long initCheckReport(Long taskId,IDataModel model, Date calTime) {
		DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
		Long id = DBServiceHelper.genGlobalLongId();
		calcReport.set("id", id);
		calcReport.set("taskname", ResManager.loadKDString("实际成本还原计算合法性检查",
				"FactCostReductTaskHelper_1", "macc-sca-algox", new Object[0]));
		calcReport.set("starttime", calTime);
		calcReport.set("usetime", 0);
		calcReport.set("type", "2");
		calcReport.set("progress", 0);
		calcReport.set("billtype", "1");
		calcReport.set("executor", RequestContext.get().getUserId());
		DynamicObject currency = model.getDataEntity().getDynamicObject("currency");
		calcReport.set("currency", currency.getPkValue());
		DynamicObject org = model.getDataEntity().getDynamicObject("org");
		 Object pkId = org.getPkValue();
		calcReport.set("org",pkId);
		DynamicObject acct = model.getDataEntity().getDynamicObject("costaccount");
		calcReport.set("costaccount", acct.getPkValue());
		DynamicObject prdorg = model.getDataEntity().getDynamicObject("prdorg");
		if (prdorg != null) {
			calcReport.set("prdorg",prdorg.getPkValue());
		}
		DynamicObject period = model.getDataEntity().getDynamicObject("period");
		calcReport.set("period", period.getPkValue());
		DynamicObjectCollection relaCostaccount = calcReport.getDynamicObjectCollection("relacostaccount");
		DynamicObjectCollection modelRelaCostaccount = model.getDataEntity().getDynamicObjectCollection("relacostaccount");
		if (modelRelaCostaccount != null && modelRelaCostaccount.size() > 0) {
			for (DynamicObject dyn : modelRelaCostaccount) {
				DynamicObject obj = relaCostaccount.addNew();
				obj.set("fbasedataid", dyn.getDynamicObject("fbasedataid"));
			}
		}

		SaveServiceHelper.save(new DynamicObject[] { calcReport });
		return id;
	}

	/**
	 * 初始化任务记录
	 *
	 * @param taskId
	 * @return
	 */
	public static Long initTaskRecord(Long taskId) {
		// Creates the sca_taskrecord run header with status 2 and progress 0, copies the config's
		// nextentity into nextpage and links the config id. The returned id is the key that
		// upateTaskRecord, saveTaskRecordEntry and the error writers take. The start time is the
		// local clock from new Date(), not the time service.
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");

		DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
		Long id = DBServiceHelper.genGlobalLongId();

		Date startTime = new Date();
		taskrecord.set("id", id);
		taskrecord.set("taskname", taskConfig.getString("name"));
		taskrecord.set("starttime", startTime);
		taskrecord.set("time", 0);
		taskrecord.set("status", 2);
		taskrecord.set("progress", 0);
		taskrecord.set("executor", RequestContext.get().getUserId());
		taskrecord.set("nextpage", taskConfig.getString("nextentity"));
		taskrecord.set("taskconfig", taskConfig.getLong("id"));
		SaveServiceHelper.save(new DynamicObject[] { taskrecord });
		return id;
	}

	/**
	 * Default overload: the given progress is added to the stored value rather than replacing it.
	 */
	public static void upateTaskRecord(Long taskRecordId, int mProgess, String status) {
		upateTaskRecord(taskRecordId, mProgess, status, true);
	}

	/**
	 * Loads the record by id; the starttime ordering only decides which row comes first. When the
	 * record is found, it sets progress, elapsed seconds and status; a missing record is silently
	 * ignored.
	 */
	public static void upateTaskRecord(Long taskRecordId, int mProgess, String status, boolean isAddProcess) {
		QFilter filter = new QFilter("id", "=", taskRecordId);

		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
				"id,progress,time,starttime,status,entryentity.substatus",
				new QFilter[] { filter }, "starttime desc");
		long totalProgress = 0;
		if (!CadEmptyUtils.isEmpty(records)) {
			DynamicObject record = records[0];
			if (isAddProcess) {
				// Worked example in additive mode: a stored 70 plus an mProgess of 40 gives 110,
				// which is capped to 100 below. With isAddProcess false, the 40 replaces the
				// stored value instead.
				totalProgress = record.getLong("progress") + mProgess;
			} else {
				totalProgress = mProgess;
			}
			if (totalProgress >= 100) {
				record.set("progress", 100);
			} else {
				record.set("progress", totalProgress);
			}

			// A requested status "4" is turned into "3" when any step entry already has substatus
			// "3", so a failed step stays visible after a final status update. Other status values
			// are written as passed.
			if ("4".equals(status)) {
				DynamicObjectCollection dyncols = record.getDynamicObjectCollection("entryentity");
				for (DynamicObject dyn : dyncols) {
					String result = dyn.getString("substatus");
					if ("3".equals(result)) {
						status = "3";
						break;
					}
				}
			}
			// Elapsed time is recomputed from the stored starttime on every call, so it reflects
			// the latest update rather than adding up.
			record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
			record.set("status", status);
			SaveServiceHelper.update(record);
		}
	}

	/**
	 * 获取上一次任务的记录
	 *
	 * @param taskConfigId
	 * @param executor
	 * @return
	 */
	public static Long getLastTaskRecordId(Long taskConfigId, Long executor) {
		// Returns the id of the newest record for this config and executor, or 0L when none
		// exists; the row limit of 1 fetches only the latest.
		QFilter filter = new QFilter("taskconfig", "=", taskConfigId);
		filter.and(new QFilter("executor", "=", executor));
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id", new QFilter[] { filter },
				"starttime desc", 1);
		return CadEmptyUtils.isEmpty(records) ? 0L : records[0].getLong("id");
	}

	/**
	 * 写入子实体信息
	 *
	 * @param taskRecordId
	 * @param taskDetailId
	 * @param item
	 * @param status
	 * @param bigText
	 * @return
	 */
	public static int saveTaskRecordEntry(Long taskRecordId, Long taskDetailId,
			String item, String status, String bigText) {
		// Appends one step entry and returns its seq, which callers pass back with taskDetailId to
		// upateTaskRecordEntry to find the entry again. It returns 0 when the record does not
		// exist or taskDetailId matches no config entry.
		QFilter filter = new QFilter("id", "=", taskRecordId);
		String recordFields = "id,entryentity.id,entryentity.seq,entryentity.subname,entryentity.substarttime,entryentity.substatus,entryentity.subnextentity,entryentity.subparam,entryentity.subparam_tag,entryentity.detailconfig";
		DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord",recordFields, new QFilter[] { filter });
		int seq = 0;

		if (record != null) {
			DynamicObjectCollection taskrecordEntrys = record.getDynamicObjectCollection("entryentity");
			String selectFields = "entryentity.id,entryentity.subnextentity";
			/** 从任务配置中根据 taskDetailId 找到下一个执行的页面  */
			QFilter idfilter = new QFilter("id", "=", FactCostReductCalcCheck.CALCTASKID);
			DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig",selectFields,new QFilter[] { idfilter });
			DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
			for (DynamicObject taskConfigEntry : taskConfigEntrys) {
				if (taskDetailId.compareTo(taskConfigEntry.getLong("id")) == 0) {
					DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
					// seq is the collection size after adding, so entries are numbered 1, 2, 3 in
					// insertion order; for example, a record with two entries gives the new one
					// seq 3.
					seq = taskrecordEntrys.size();
					taskrecordEntry.set("seq", seq);
					taskrecordEntry.set("subname", item);
					taskrecordEntry.set("substarttime", new Date());
					taskrecordEntry.set("substatus", status);
					taskrecordEntry.set("subnextentity", taskConfigEntry.getString("subnextentity"));
					taskrecordEntry.set("detailconfig", taskConfigEntry.getPkValue());
					//大文本
					if (StringUtils.isNotEmpty(bigText)) {
						taskrecordEntry.set("subparam", "");
						taskrecordEntry.set("subparam_tag", bigText);
					}
				}
			}
			// The record is saved even when no entry matched, in which case nothing changes.
			SaveServiceHelper.save(new DynamicObject[] { record });
		}
		return seq;
	}

	/**
	 * 更新子实体信息
	 *
	 *
	 * @param taskRecordId
	 * @param taskDetailId
	 * @param seq
	 * @param status
	 */
	public static void upateTaskRecordEntry(Long taskRecordId, Long taskDetailId, int seq, String status) {
		// Overload without large text, so the subparam fields are neither loaded nor touched.
		upateTaskRecordEntry(taskRecordId, taskDetailId, seq, status, null);
	}

	/**
	 * Finds the entry by the pair of detail config id and seq returned from saveTaskRecordEntry,
	 * because the same config step can appear in several entries with different seq values.
	 */
	public static void upateTaskRecordEntry(Long taskRecordId, Long taskDetailId, int seq, String status, String bigText) {
		QFilter filter = new QFilter("id", "=", taskRecordId);
		String selectField = "id,progress,time,starttime,status,"
				+ "entryentity.detailconfig,entryentity.seq,entryentity.substatus,"
				+ "entryentity.substarttime,entryentity.subtime";
		// The subparam fields are loaded only when bigText will be written into them.
		if (StringUtils.isNotEmpty(bigText)) {
			selectField += ",entryentity.subparam,entryentity.subparam_tag";
		}
		DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord", selectField,new QFilter[] { filter });
		if (record != null) {
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				if (taskDetailId.compareTo(entry.getLong("detailconfig")) == 0
						&& entry.getInt("seq") == seq) {
					entry.set("substatus", status);
					// Status "2" fills the start time only if it is still empty, so repeating a
					// "2" update keeps the first start.
					if ("2".equals(status) && entry.getDate("substarttime") == null) {
						entry.set("substarttime", new Date());
					}
					// Status "4" stores the step duration in milliseconds from substarttime to
					// now, whereas upateTaskRecord records whole-run seconds.
					if ("4".equals(status)) {
						entry.set("subtime",TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date()));
					}
					if (StringUtils.isNotEmpty(bigText)) {
						entry.set("subparam", "");
						entry.set("subparam_tag", bigText);
					}
				}
			}
			SaveServiceHelper.update(record);
		}
	}

	/**
	 * 检查日志
	 * @param taskRecordId
	 * @param taskDetailId
	 * @param seq
	 * @param errMsg 错误信息
	 * @param checkResultId 检查结果id
	 * @param status
	 */
	public static void upateTaskRecordEntryWithMsg(Long taskRecordId, Long taskDetailId, int seq, String errMsg, Long checkResultId,  String status) {
		// Uses the same entry lookup as upateTaskRecordEntry. On status "3" it also records the
		// duration and puts the error message in detail. When checkResultId is not empty, it
		// stores a JSON object holding that id in subparam.
		QFilter filter = new QFilter("id", "=", taskRecordId);
		String selectField = "id,progress,time,starttime,status," +
				"entryentity.detailconfig,entryentity.seq,entryentity.substatus,"
				+ "entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam";

		DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord",selectField, new QFilter[] { filter });
		if (record != null) {
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				if (taskDetailId.compareTo(entry.getLong("detailconfig")) == 0 && entry.getInt("seq") == seq) {
					entry.set("substatus", status);
					if ("2".equals(status) && entry.getDate("substarttime") == null) {
						entry.set("substarttime", new Date());
					}
					if ("4".equals(status)) {
						entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"),new Date()));
					}
					if ("3".equals(status)) {
						entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"),new Date()));
						entry.set("detail", errMsg);
						if (!CadEmptyUtils.isEmpty(checkResultId)) {
							// Example: a checkResultId of 42 is stored as subparam
							// {"checkResultId":42}; updateCalcRreport later finds that this text
							// parses as JSON, so it does not copy it into bigtext.
							JSONObject json = new JSONObject();
							json.accumulate("checkResultId", checkResultId);
							entry.set("subparam",json.toString());
						}
					}
				}
			}

			SaveServiceHelper.update(record);
		}
	}
	/**
	 * 日志写入错误
	 * @param lastRecordId
	 * @param ex
	 */
	public static void writeErroToTaskRecordEntry(Long lastRecordId, Exception ex) {
		// Nothing is written when the exception is null or carries no stack trace. By default, the
		// shown message is the generic localized text, and the stored info is the message plus the
		// full stack trace.
		if(ex == null || ex.getStackTrace() == null || ex.getStackTrace().length < 1) return;
		String errormsg = ResManager.loadKDString("出现异常，请联系技术支持人员！",
				"FactCostReductTaskHelper_0", "macc-sca-algox", new Object[0]);
		String errInfo = wrapExceptionErrorInfo(ex);
		// A business exception with a non-empty message is shown as is, and that message also
		// replaces the stack trace in the stored info.
		if (ex instanceof KDBizException) {
			if (!StringUtils.isEmpty(ex.getMessage())) {
				//这儿的提示信息要显示

				errormsg = ex.getMessage();
				errInfo = ex.getMessage();
			}
		}
		//如果算法传出,根据源查错误信息,避免算法将提示吞并.超过5层则不处理,避免死循环
		else if (ex instanceof AlgoException) {
			// Walks the cause chain of an algorithm exception looking for a business exception.
			// Because i is decremented at each step unless a business exception is found, at most
			// six causes are examined: after the sixth, --i makes i equal -1 and the loop stops
			// whatever that cause is.
			int i=5;
			Throwable th = ex;
			while (th.getCause() != null) {
				th = th.getCause();
				if(th instanceof KDBizException || --i < 0) {
					break;
				}
			}
			// th is either the first business exception found or the last cause visited; only the
			// former changes the messages.
			if (th instanceof KDBizException) {
				if (!StringUtils.isEmpty(th.getMessage())) {
					errormsg = th.getMessage();
					errInfo = th.getMessage();
				}
			}
		}
		writeErroToTaskRecordEntry(lastRecordId, errormsg, errInfo);
	}

	/**
	 * 日志写入错误
	 *
	 * @param lastRecordId
	 * @param errormsg
	 * @param errInfo
	 */
	public static void writeErroToTaskRecordEntry(Long lastRecordId, String errormsg, String errInfo) {
		// Marks the last entry in the record's entry collection as substatus "3", whichever step
		// that is. The error therefore lands on the failing step only when that step's entry was
		// the last one added by saveTaskRecordEntry.
		QFilter filter = new QFilter("id", "=", lastRecordId);
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
				"id,progress,time,starttime,status,"
						+ "entryentity.detailconfig,entryentity.substatus,"
						+ "entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam,entryentity.subparam_tag,entryentity.substatus substatus",
				new QFilter[] { filter }, "starttime desc");
		if (CadEmptyUtils.isEmpty(records)) {
			//do nothing
		} else {
			DynamicObject record = records[0];
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			// An empty entry collection leaves the entries untouched, yet the record is still
			// updated.
			DynamicObject entry = entrys.isEmpty() ? null : entrys.get(entrys.size() - 1);
			if (entry != null) {
				entry.set("substatus", "3");
				entry.set("detail", errormsg);
				// The stored info is cut to its first 2,000,000 characters by the commons-lang3
				// substring, which returns null for a null input.
				entry.set("subparam_tag", org.apache.commons.lang3.StringUtils.substring(errInfo,0,2000000));
			}
			SaveServiceHelper.update(record);
		}
	}

	/**
	 * Builds the stored error text in three parts. It starts with the cause's message when a cause
	 * exists, otherwise the localized message or an empty string. A newline and the full stack
	 * trace follow.
	 */
	public static String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		String errormsg = "";
		if (ex.getCause() == null) {
			errormsg = ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage();
		}else{
			errormsg = ex.getCause().getMessage();
		}
		erroStr.append(errormsg).append("\n");
		erroStr.append(FactCostReductTaskHelper.toStackTrace(ex));
		return erroStr.toString();
	}

	/**
	 * Prints the stack trace through a StringWriter into a string; any exception while printing
	 * yields an empty string instead of propagating.
	 */
	public static String toStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		try {
			e.printStackTrace(pw);
			return sw.toString();
		} catch (Exception e1) {
			return "";
		}
	}

	/**
	 * 获取上一次任务的记录
	 *
	 * @param taskId
	 * @param executor
	 * @return
	 */
	public static DynamicObject getLastTaskRecord(Long taskId, Long executor) {
		// Returns the newest record by starttime for this config and executor, or null. Only id,
		// time and nextpagepara are loaded, and unlike getLastTaskRecordId, all matching rows are
		// fetched before the first is taken.
		QFilter filter = new QFilter("taskconfig", "=", taskId);
		filter.and(new QFilter("executor", "=", executor));
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,time,nextpagepara",
				new QFilter[] { filter }, "starttime desc");

		return CadEmptyUtils.isEmpty(records) ? null : records[0];
	}

	/**
	 * 根据id获取任务记录
	 *
	 * @param id
	 * @return
	 */
	public static DynamicObject getLastTaskRecord(Long id) {
		// Looks up one record by id with the same three fields; the starttime ordering has no
		// effect for a single id.
		QFilter filter = new QFilter("id", "=", id);
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,time,nextpagepara",
				new QFilter[] { filter }, "starttime desc");

		return CadEmptyUtils.isEmpty(records) ? null : records[0];
	}

	public static void updateNextPagePara(Long taskRecordId, String nextPagePara) {
		// A missing record is ignored silently; otherwise only nextpagepara is replaced.
		DynamicObject taskRecord = getLastTaskRecord(taskRecordId);
		if (taskRecord == null)
			return;
		taskRecord.set("nextpagepara", nextPagePara);
		// 保存
		SaveServiceHelper.update(taskRecord);
	}

	public static void updateCalcRreport(Long calcReportId, DynamicObject taskRecord) {

		// Copies the task record's header values and all its entries into the report, replacing
		// the report's existing entries. taskRecord must be loaded with time, progress, status,
		// nextpagepara and the entry fields read below. calcReportId must exist, because the
		// loaded report is used without a null check.
		DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_reductreport");
		calcReport.set("usetime", taskRecord.get("time"));
		calcReport.set("progress", taskRecord.get("progress"));
		calcReport.set("type", taskRecord.get("status"));
		calcReport.set("nextpagepara", taskRecord.get("nextpagepara"));

		DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection calaReportEntrys = calcReport.getDynamicObjectCollection("entryentity");
		// Clearing first makes the report a snapshot of the current task record, so repeated calls
		// do not duplicate rows.
		calaReportEntrys.clear();

		// 写入详情表
		int seq = 1;
		for (DynamicObject entry : taskRecordEntrys) {
			DynamicObject calaReportEntry = calaReportEntrys.addNew();
			calaReportEntry.set("detailconfig", entry.getPkValue());
			calaReportEntry.set("item", entry.getString("subname"));
			calaReportEntry.set("subnextentity", entry.getString("subnextentity"));
			calaReportEntry.set("result", entry.get("substatus"));
			calaReportEntry.set("cnsmtime", entry.get("subtime"));
			// subparam is always copied. When it is non-empty but does not parse as a JSON object,
			// the same text is also put into bigtext, so plain-text parameters appear there.
			String subparam = entry.getString("subparam");
			calaReportEntry.set("subparam", subparam);
			if (!StringUtils.isEmpty(subparam)) {
				try {
					net.sf.json.JSONObject.fromObject(subparam);
				} catch (Exception ex) {
					calaReportEntry.set("bigtext", entry.get("subparam"));
				}
			}
			calaReportEntry.set("bigtext_tag", entry.get("subparam_tag"));
			// Example: an 80-character detail keeps its first 50 characters in the report's detail
			// field, while a failed entry with substatus "3" also gets the full text in checkdesc.
			if (entry.get("detail") != null && !"".equals(entry.get("detail"))) {
				StringBuilder erroStr = new StringBuilder();
				erroStr.append(entry.get("detail"));
				calaReportEntry.set("detail", erroStr.length() > 50 ? erroStr.substring(0, 50) : erroStr.toString());
			}

			calaReportEntry.set("substarttime", entry.get("substarttime"));
			if (entry.get("substatus").equals("3")) {// 失败，将子实体detail写入checkdesc
				calaReportEntry.set("checkdesc", entry.get("detail"));
			}
			// The report's seq restarts at 1 and follows the task record's entry order,
			// independent of the entries' own seq values.
			calaReportEntry.set("seq", seq++);

		}
		SaveServiceHelper.save(new DynamicObject[] { calcReport });
	}

	/**
	 * Counts distinct orgs and materials among one report's sca_costrecovry rows and returns them
	 * under the keys orgsize and productsize; a report with no rows gives 0 for both. Example:
	 * rows (org 1, material 10), (1, 11) and (2, 10) give orgsize 2 and productsize 2.
	 */
	public static Map<String, Integer> getSucByCalcReportId(Long calcReportId) {

		String algoKey = "kd.macc.sca.algox.utils.getSucByCalcReportId";
		QFilter qfCalcReport = new QFilter("calcreport", "=", calcReportId);

		String selectFields = "org,material";
		DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "sca_costrecovry", selectFields,
				new QFilter[] { qfCalcReport }, null);

		Map<String, Integer> result = new HashMap<>();
		Set<Long> orgIds = new HashSet<>();
		Set<Long> productIds = new HashSet<>();
		Row row;
		try {
			for (Iterator<Row> it = calcResult.iterator(); it.hasNext();) {
				row = it.next();
				orgIds.add(row.getLong("org"));
				productIds.add(row.getLong("material"));
			}
		} finally {
			// The DataSet is closed in finally, so it is released even if reading a row fails.
			calcResult.close();
		}

		result.put("orgsize", orgIds.size());
		result.put("productsize", productIds.size());
		return result;
	}

	/**
	 * 获取所有的产品
	 * @param calcReportId
	 * @return
	 */
	public static Set<Long> getPrdSetByCalcReportId(Long calcReportId) {
		// Runs the same query as getSucByCalcReportId but keeps only the distinct material ids, so
		// duplicates across orgs collapse into one entry.
		String algoKey = "kd.macc.sca.algox.utils.getSucByCalcReportId";
		QFilter qfCalcReport = new QFilter("calcreport", "=", calcReportId);

		String selectFields = "org,material";
		DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "sca_costrecovry", selectFields,
				new QFilter[] { qfCalcReport }, null);
		Set<Long> productIds = new HashSet<>();
		Row row;
		try {
			for (Iterator<Row> it = calcResult.iterator(); it.hasNext();) {
				row = it.next();
				productIds.add(row.getLong("material"));
			}
		} finally {
			calcResult.close();
		}
		return productIds;
	}

	/**
	 * 获取币别
	 * @param costaccountId
	 * @return
	 */
	public static DynamicObject getCurrency(Long costaccountId){
		// Resolves the currency through the cost account, then its calculation policy, then a
		// query on that policy, and returns null at the first missing link.
		if (costaccountId == null) {
			return null;
		}

		DynamicObject costaccount = BusinessDataServiceHelper.loadSingle(costaccountId,
				"cal_bd_costaccount");

		if (costaccount == null) {
			return null;
		}

		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");

		if (calpolicy == null) {
			return null;
		}

		// Returns the queried row holding the currency field rather than a loaded currency object;
		// it is null when no policy row matches.
		return QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
	}



}
