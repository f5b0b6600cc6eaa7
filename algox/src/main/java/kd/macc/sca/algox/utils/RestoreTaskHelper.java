/*
 * Tracks a calculation task's run in "sca_taskrecord" records. Starting a task creates a record
 * with status 2 and progress 0 and opens the floating "sca_taskrunning" form with the new ids.
 * Each step then appends an entry row, and later calls update that entry's status, elapsed time,
 * parameters and error text. Every update loads the record, edits it in memory and writes it back.
 * An entry is found by its detailconfig id and by the seq that saveTaskRecordEntry returned, so
 * that call must come first for each step.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.constants.RestoreCalcCheck;

/**
 * 
 * <p>还原在整个平台服务的依赖的步骤,各个用户隔离
 * <p>1.账期结束详情
 * <p>2.检查结果
 * <p>3.材料分摊
 * <p>4.制造费用分摊
 * <p>5.材料结转
 * <p>6.制造费用结转
 * <p>7.生产中心成本结转
 * <p>8.账务差异分析单
 *
 *
 */
public class RestoreTaskHelper {
	
	/**
	 * Fixed Long ids for the period-end task and its detail steps, in the order given by the class
	 * comment.
	 */
	public final static Long PDEND_TASKID=888831469932296192l;
	public final static Long PDENDENTRY_CHECK_TASKID=888831548223175680l;
	public final static Long PDENDENTRY_MATALLOC_TASKID=888831548223175681l;
	
	public final static Long PDENDENTRY_MFGALLOC_TASKID=888860514069822464l;
	
	
	public final static Long PDENDENTRY_MATCALC_TASKID=888863948466600960l;
	public final static Long PDENDENTRY_MFGCALC_TASKID=888863948466600961l;
	public final static Long PDENDENTRY_COSTCENTERCALC_TASKID=888863948466600962l;
	public final static Long PDENDENTRY_CREATEDIFFBILL_TASKID=888863948466600963l;	
	
	
	//任务状态常量定义
	public final static String STATUS_DOING="2";//执行中
	/**
	 * Status codes are stored as strings. upateTaskRecordEntry tests the literals "2" and "4"
	 * rather than these constants, so changing a value here does not change those checks.
	 */
	public final static String STATUS_FAIL="3";//执行失败
	public final static String STATUS_OK="4";//执行成功
	
	
	/**
	 *  更新任务执行记录进度和状态
	 *
	 *
	 * @param taskId 任务记录Id
	 * @param mProgess 要增加的进度
	 * @param status 当前的执行状态
	 * @param executor 执行人
	 */
	public static void upateTaskRecord(Long taskId,int mProgess,String status,Long executor){
		
		// The filter is on the primary key, so at most one record is expected and only the first
		// is used. A missing record makes the call a no-op.
		QFilter f = new QFilter("id", "=",taskId);
		DynamicObject[] taskRecords = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,status", new QFilter[] {f},"starttime desc");
		
		if(CadEmptyUtils.isEmpty(taskRecords)){
			return ;
		}
		
		DynamicObject taskRecord = taskRecords[0];
		// Progress adds up across calls and is capped at 100. For example, a stored 90 plus an
		// increment of 15 gives 105, which is saved as 100.
		long progress = taskRecord.getLong("progress")+mProgess;
		//更新进度
		if(progress>=100){
			taskRecord.set("progress", 100);
		}else{
			taskRecord.set("progress",progress);
		}
		
		//秒
		taskRecord.set("time", TimeUtils.getSecond(taskRecord.getDate("starttime"), new Date()));

		//更新状态
		taskRecord.set("status", status);
		SaveServiceHelper.update(taskRecord);
	}
	/**
	 * 
	 * <p>更新任务进度
	 *
	 *
	 * @param taskId 任务记录Id
	 * @param taskDetailId 任务执行详情Id
	 * @param seq 当前的任务详情块执行顺序
	 * @param status 当前的执行状态
	 * @param executor 
	 *
	 */
	public static void upateTaskRecordEntry(Long taskId,Long taskDetailId,int seq,String status,Long executor){
		// Passing null for both texts leaves the entry's detail and subparam fields unchanged.
		upateTaskRecordEntry(taskId,taskDetailId,seq,status,executor,null,null);
	}
	/**
	 * 
	 * <p>更新任务进度
	 *
	 *
	 * @param taskId 任务记录Id
	 * @param taskDetailId 任务执行详情Id
	 * @param seq 当前的任务详情块执行顺序
	 * @param status 当前的执行状态
	 * @param executor 
	 *
	 */
	public static void upateTaskRecordEntry(Long taskId,Long taskDetailId,int seq,String status,Long executor,String errorDetail,String bigText){
		QFilter f = new QFilter("id", "=",taskId);
		DynamicObject[] taskRecords = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,starttime,"
				+ "status,entryentity.detailconfig,entryentity.seq,entryentity.substatus,"
				+ "entryentity.substarttime,entryentity.subtime,entryentity.subparam,entryentity.subparam_tag,entryentity.detail", 
				new QFilter[] {f},"starttime desc");
		
		if(CadEmptyUtils.isEmpty(taskRecords)){
			return ;
		}
		DynamicObject taskRecord = taskRecords[0];
		DynamicObjectCollection entrys=taskRecord.getDynamicObjectCollection("entryentity");
		for(DynamicObject entry:entrys){
			// taskDetailId must not be null because compareTo is called on it. Both detailconfig
			// and seq must match, so reruns of the same step in one record are kept apart.
			if(taskDetailId.compareTo(entry.getLong("detailconfig"))==0
					&& 	entry.getInt("seq")==seq
					){
				entry.set("substatus", status);
				// The start time is written only on the first "2" update, so repeated running
				// updates keep the original start.
				if("2".equals(status) && null==entry.getDate("substarttime")){
					entry.set("substarttime", new Date());
				}
				if("4".equals(status)){
					// Only success records the step's duration in milliseconds. A failure update
					// leaves subtime as it was.
					entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date()));
				}
				if(StringUtils.isNotEmpty(errorDetail)){
					// The detail field holds at most 255 characters. A 300-character message keeps
					// its first 255.
					entry.set("detail",errorDetail.length()>255?errorDetail.substring(0, 255):errorDetail);
				}
				if(StringUtils.isNotEmpty(bigText)){
					// subparam gets a preview of the first 50 characters followed by "...", even
					// when the text is shorter: "abc" becomes "abc...". The full text goes to
					// subparam_tag.
					entry.set("subparam",org.apache.commons.lang.StringUtils.substring(bigText, 0, 50)+"...");
					entry.set("subparam_tag",bigText);
				}		
				
			}
		}
		SaveServiceHelper.update(taskRecord);
	}
	
	/**
	 * 
	 * <p>写入任务执行详情
	 *
	 *
	 * @param taskId
	 * @param taskDetailId
	 * @param item
	 * @param status
	 * @param executor
	 *
	 */

	public static int saveTaskRecordEntry(Long taskId,Long taskDetailId,
			String item,
			String status,Long executor
			){
		return saveTaskRecordEntry(taskId, taskDetailId, item, status, executor,null);
	}
	/**
	 * 
	 * <p>写入任务执行详情
	 *
	 *
	 * @param taskId
	 * @param taskDetailId
	 * @param item
	 * @param status
	 * @param executor
	 * @param bigText
	 *
	 */
	public static int saveTaskRecordEntry(Long taskId,Long taskDetailId,
										String item,
										String status,Long executor,String bigText
										){
		String taskRecordFileds="id,entryentity.id,entryentity.seq,entryentity.subname,entryentity.substarttime,"
                 				+ "entryentity.substatus,entryentity.subnextentity,entryentity.detailconfig,"
                 				+ "entryentity.subparam,entryentity.subparam_tag";
		
		// If no record has this primary key, nothing is saved and 0 is returned.
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskId,"sca_taskrecord",taskRecordFileds);
		
		
		int seq = 0;
		 //任务执行表里存在这条记录
		if(!CadEmptyUtils.isEmpty(taskRecord)  ){
			DynamicObjectCollection taskrecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
			
			//任务定义
			String taskConfigFileds="entryentity.id,entryentity.subnextentity";
			// Step definitions always come from the RestoreCalcCheck.CALCTASKID config, not from
			// taskId. If taskDetailId is not one of its entries, no row is added, 0 is returned
			// and the record is still saved.
			DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(RestoreCalcCheck.CALCTASKID,"sca_taskconfig",taskConfigFileds);
			DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
			
			//根据detailconfig,找到配置值,即要关联更新subnextentity
			for (DynamicObject taskConfigEntry 	:taskConfigEntrys) {
				if(taskDetailId.compareTo(taskConfigEntry.getLong("id"))==0){
					DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
					
					// seq is the entry count after adding, so it starts at 1. A record that
					// already has 2 entries gets seq 3. Callers pass this value back to
					// upateTaskRecordEntry.
					seq = taskrecordEntrys.size();
					taskrecordEntry.set("seq", seq);
					taskrecordEntry.set("subname", item);
					
					taskrecordEntry.set("substarttime", new Date());
					taskrecordEntry.set("substatus", status);

					taskrecordEntry.set("subnextentity", taskConfigEntry.getString("subnextentity"));//下一个页面参数
					// This primary key is what upateTaskRecordEntry and upateTaskRecordDetailPara
					// later match on.
					taskrecordEntry.set("detailconfig", taskConfigEntry.getPkValue());//本次执行的任务块id
					if(StringUtils.isNotEmpty(bigText)){
						taskrecordEntry.set("subparam",org.apache.commons.lang.StringUtils.substring(bigText, 0, 50)+"...");
						taskrecordEntry.set("subparam_tag",bigText);
					}		
					
									
				}
			}
			
			SaveServiceHelper.save( new DynamicObject[]{ taskRecord});
			
			
		}

		return seq;
		
	}
	//任务详情页，到状态恢复后的下一步
	public static void upateTaskRecordDetailPara(Long taskConfigId,Long taskConfigDetailId,String detail,String nextPagePara, Long executor){
		// Works on the executor's newest record for the config. The id is 0 when that executor has
		// no record.
		Long id=getLastTaskRecordId(taskConfigId, executor);
		QFilter f = new QFilter("id", "=",id);
		DynamicObject[] taskRecords = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,"
				+ "starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,"
				+ "entryentity.subtime,entryentity.detail,entryentity.subparam", 
				new QFilter[] {f},"starttime desc");

		if(CadEmptyUtils.isEmpty(taskRecords)){
			return ;
		}
		
		DynamicObject taskRecord = taskRecords[0];
		DynamicObjectCollection entrys=taskRecord.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			// Matching ignores seq, so every entry of this step in the record receives the same
			// detail and next-page parameter, with no truncation.
			if(taskConfigDetailId.compareTo(entry.getLong("detailconfig"))==0){
				entry.set("subparam", nextPagePara);
				entry.set("detail", detail);
			}
		}
		SaveServiceHelper.update(taskRecord);
		
		
	}
	
	//把异常信息写入最近一条任务记录的最后一个执行详情，并标记为执行失败
	public static void writeErroToTaskRecordEntry(Long taskConfigId,Exception erro, Long executor){
		// Nothing is written when the exception is null or has no stack trace.
		if(erro==null ||erro.getStackTrace()==null || erro.getStackTrace().length<1){
			return ;
		}
		StringBuilder erroStr=new StringBuilder();
		// Prefers the cause's message, then the exception's own localized message, then "". A
		// cause with a null message is appended as the text "null".
		String errormsg = (null==erro.getCause())?(null==erro.getLocalizedMessage()?"":erro.getLocalizedMessage()):erro.getCause().getMessage();
		erroStr.append(errormsg).append("\n");
		
		//业务异常只记录提示信息，不记录堆栈
		if(!(erro instanceof KDBizException)){
			for (StackTraceElement traceElement : erro.getStackTrace()) {
				erroStr.append(traceElement).append("\n");
			}			
		}
		
		
		Long id=getLastTaskRecordId(taskConfigId, executor);
		QFilter f = new QFilter("id", "=",id);
		DynamicObject[] taskRecords = BusinessDataServiceHelper.load("sca_taskrecord", "id,progress,time,"
				+ "starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,"
				+ "entryentity.subtime,entryentity.detail,entryentity.subparam,entryentity.subparam_tag,entryentity.substatus substatus", 
				new QFilter[] {f},"starttime desc");

		if(CadEmptyUtils.isEmpty(taskRecords)){
			return ;
		}
		
		DynamicObject taskRecord = taskRecords[0];
		DynamicObjectCollection entrys=taskRecord.getDynamicObjectCollection("entryentity");
		// The last entry is the one saveTaskRecordEntry appended most recently. With no entries,
		// the record is saved unchanged.
		DynamicObject entry = entrys.isEmpty() ? null : entrys.get(entrys.size()-1);
		if(entry!=null){
			entry.set("substatus", STATUS_FAIL);
			// detail keeps the first 255 characters and subparam is cleared. subparam_tag keeps up
			// to 2,000,000 characters of the message and trace.
			entry.set("detail", org.apache.commons.lang3.StringUtils.substring(erroStr.toString(), 0, 255));
			entry.set("subparam", "");
			entry.set("subparam_tag", org.apache.commons.lang3.StringUtils.substring(erroStr.toString(), 0, 2000000));
		}
		SaveServiceHelper.update(taskRecord);
		
		
	}	
	
	
	/**
	 * Loads every record for this config and executor, newest start time first, and returns the
	 * first id, or 0L when there are none.
	 */
	public static Long getLastTaskRecordId(Long taskConfigId, Long executor) {
		QFilter f = new QFilter("taskconfig", "=",taskConfigId);
		f.and(new QFilter("executor", "=",executor));
		DynamicObject[] taskRecords = BusinessDataServiceHelper.load("sca_taskrecord", "id", 
				new QFilter[] {f},"starttime desc");
		return CadEmptyUtils.isEmpty(taskRecords)?0l:taskRecords[0].getLong("id");
	}
	
	
	public static DynamicObject getTaskRecord(Long taskId){
		QFilter f = new QFilter("id", "=",taskId);
		// Only id, time and nextpagepara are loaded, so callers may read or set just these fields.
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,time,nextpagepara", new QFilter[] {f});
		return taskRecord;
	}
	
	
	/**
	 * An unknown taskId is ignored without error.
	 */
	public static void updateNextPagePara(Long taskId,String nextPagePara){
		DynamicObject taskRecord = getTaskRecord(taskId);
		if(taskRecord==null ){
			return ;
		}
		taskRecord.set("nextpagepara", nextPagePara);
		SaveServiceHelper.update(taskRecord);
	}
	
	/**
	 * The record must be created before the form opens, because its generated id is passed to the
	 * form as taskRecordId.
	 */
	public static void startTask(IFormView view, Long taskId, String param){
		Long taskRecordId = initTaskRecord(taskId);
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_taskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		
		view.showForm(lsp);
	}
	
	public static void startTask(IFormView view,IDataModel model, Long taskId, String param, String taskType, Date calTime){
		// The calc report is created before the task record, and both ids go to the running form
		// along with the config id and param.
		Long calcReportId  = CalcReportHelper.initCalcReport(taskId, model, taskType, calTime);
		Long taskRecordId = initTaskRecord(taskId);
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("sca_taskrunning");
		lsp.setCustomParam("calcParam", param);
		lsp.setCustomParam("taskConfigId", taskId);
		lsp.setCustomParam("taskRecordId", taskRecordId);
		lsp.setCustomParam("calcReportId", calcReportId);
		lsp.getOpenStyle().setShowType(ShowType.Floating);
		
		view.showForm(lsp);
	}
	
	/**
	 * taskId must name an existing "sca_taskconfig", or the name lookup fails on a null. The
	 * executor is the current request user, which is what getLastTaskRecordId later filters on.
	 */
	private static Long initTaskRecord(Long taskId){
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId,"sca_taskconfig");
		DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
		
		Long id = DBServiceHelper.genGlobalLongId();
		Date startTime = new Date();
		//重新生成一条执行记录
		taskrecord.set("id", id);
		taskrecord.set("taskname", taskConfig.getString("name"));
		taskrecord.set("starttime", startTime);
		taskrecord.set("time", 0);
		// The integer 2 is the same code as STATUS_DOING.
		taskrecord.set("status", 2);//执行中
		taskrecord.set("progress", 0);
		taskrecord.set("executor", RequestContext.get().getUserId());
		taskrecord.set("nextpage", taskConfig.getString("nextentity"));
		taskrecord.set("taskconfig", taskConfig.getLong("id"));
		
		
		//写入初始化的任务记录到任务执行表
		SaveServiceHelper.save(new DynamicObject[]{taskrecord});
		return id;
	}
	
}
