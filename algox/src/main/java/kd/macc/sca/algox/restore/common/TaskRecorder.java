/*
 * Keeps the running record of one task execution: a header holding progress, elapsed time and
 * status, plus one entry row per step, kept in a map keyed by the step's config detail id.
 * loadOrCreateTaskRecord must run first; it either reloads a stored record with its entries or
 * builds a new one from the task configuration, and puts it in the taskRecord field that the other
 * methods read. Step updates work in two ways: some reload the stored "sca_taskrecord" bill from
 * cache and save the whole object, while others change the in-memory TaskRecordEntryRow, flag the
 * changed properties and write only that row. After calculation, createCheckDetailHead creates a
 * check detail bill for each step whose check detail entries exist and marks that step with status
 * "3". upateTaskRecordHander copies the outcome and elapsed time to the calculation report.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.enums.CalcReportResultEnum;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务执行记录
 */
public class TaskRecorder {

    protected final static Log logger = LogFactory.getLog(TaskRecorder.class);

    /**
     * 任务执行记录单据头
     */
    private IDataEntityType recordHeadType;

    /**
     * 任务执行记录单据体
     */
    private IDataEntityType recordEntryType;

    /**
     * 执行记录单据
     */
    private TaskRecordHeader taskRecord;

    /**
     * Resolves the ORM type of TaskRecordHeader on first use and caches it. Every header load,
     * save and update in this class goes through it.
     */
    public IDataEntityType getRecordHeadType() {
        if (recordHeadType == null)
            recordHeadType = OrmUtils.getDataEntityType(TaskRecordHeader.class);
        return recordHeadType;
    }

    /**
     * Same lazy caching for the entry row type, which is used when rows are saved, updated and
     * read by record id.
     */
    public IDataEntityType getRecordEntryType() {
        if (recordEntryType == null)
            recordEntryType = OrmUtils.getDataEntityType(TaskRecordEntryRow.class);
        return recordEntryType;
    }

    public TaskRecordHeader getTaskRecord() {
        return taskRecord;
    }

    /**
     * 取得或者创建一个任务执行记录对象
     * 会设置到上下文的任务执行记录ID参数字段里面
     * @param context
     * @return
     */
    public TaskRecordHeader loadOrCreateTaskRecord(DiffCalcContext context) {
        // A null or zero id means the caller passed no record, so a fresh global id is generated.
        Long id = context.getInputArgs().getTaskRecordId();
        if (id == null || 0 == Long.compare(0, id)) {
            // id为空或为0，表示未传递过来
            id = DBServiceHelper.genGlobalLongId();
        } else {
            // If no stored header exists for a given id, control falls through and a new record is
            // created under that same id.
            taskRecord = loadTaskRecord(id);
            if (taskRecord != null)
                return taskRecord;
        }
        // Returns null when the task config cannot be loaded. In that case taskRecord stays null,
        // and the methods below that check it return without doing anything.
        taskRecord = createAndSaveTaskRecord(context, id);
        // Writes the id back so that later calls with this context reuse the same record instead
        // of creating another one.
        context.getInputArgs().setTaskRecordId(id);
        return taskRecord;
    }

    /**
     * 更改任务执行记录(头)
     *
     * @param mProgess 进度增量百分比
     * @param status   新状态标识
     */
    public void upateTaskRecord(int mProgess, String status) {
        if (taskRecord == null)
            return;
        // Progress is an increment, not an absolute value. For example, 80 plus 30 gives 110,
        // which is stored as 99. Only a single increment of 100 or more stores 100, so summed
        // increments never reach 100.
        int totalProgress = taskRecord.getProgress() + mProgess;
        logger.info(String.format("更新进度： %s + %s = %s", taskRecord.getProgress(), mProgess, totalProgress));
        if (mProgess >= 100)
            taskRecord.setProgress(100);
        else if (totalProgress >= 100)
            taskRecord.setProgress(99);
        else
            taskRecord.setProgress(totalProgress);
        // Elapsed time is the number of seconds from the header's start time to now.
        taskRecord.setTime(TimeUtils.getSecond(taskRecord.getStartTime(), new Date()));
        taskRecord.setStatus(status);
        // The three properties changed above are flagged dirty before the header is written.
        taskRecord.setDirtyFlag("Progress");
        taskRecord.setDirtyFlag("Time");
        taskRecord.setDirtyFlag("Status");
        BusinessDataWriter.update(getRecordHeadType(), new Object[]{taskRecord});
    }

    // 保存头部信息
    public void saveHeader() {
        // Writes the header object in its current state, for example after a caller has changed
        // its fields directly.
        if (taskRecord != null)
            BusinessDataWriter.update(getRecordHeadType(), new Object[] { taskRecord });
    }

    /**
     * 更新任务执行明细的基本数据
     *
     * @param taskConfigDetailId 任务配置明细Id
     * @param status             新状态标识
     */
    public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String suffix) {

        // Works on the stored bill, not the in-memory rows, and needs the record produced by
        // loadOrCreateTaskRecord. Returns silently if the bill is not found.
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(getTaskRecord().getId(),
            "sca_taskrecord");
        if (record == null) {
            return;
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            // Matches rows by config detail id. A negative seq selects every row with that id;
            // otherwise only the row at that seq is selected.
            if (taskConfigDetailId.compareTo(entry.getLong("detailconfig")) == 0
                && (seq < 0 || entry.getInt("seq") == seq)) {
                entry.set("substatus", status);
                if (suffix != null) {
                    // A non-null suffix is appended to the current step name, so it grows with
                    // each call that passes one.
                    entry.set("subname", entry.getString("subname") + suffix);
                }
                // Status "2" sets the start time only when none is stored yet, so a repeated "2"
                // keeps the first start time.
                if ("2".equals(status) && entry.getDate("substarttime") == null)
                    entry.set("substarttime", new Date());
                // Statuses "4" and "7" store the milliseconds elapsed since the start time, with a
                // negative result clamped to 0.
                if ("4".equals(status) || "7".equals(status)) {
                    long time = TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
                    entry.set("subtime", time > 0 ? time : 0);
                }
            }
        }
        SaveServiceHelper.update(record);
    }

    // 输出额外信息（跳转参数、报错信息）
    public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail, String subParam,
            String subNextEntity) {
        // Passes isTip as false, so the visible subparam field is cleared to an empty string.
        upateTaskRecordDetail(taskConfigDetailId, status, seq, detail, subParam, subNextEntity, false);
    }

    // 输出额外信息（跳转参数、报错信息）
    public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail, String subParam,
            String subNextEntity, boolean isTip) {
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(getTaskRecord().getId(),
            "sca_taskrecord");
        if (record == null) {
            return;
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            if (taskConfigDetailId.compareTo(entry.getLong("detailconfig")) == 0
                && (seq < 0 || entry.getInt("seq") == seq)) {
                entry.set("substatus", status);
                if ("2".equals(status) && entry.getDate("substarttime") == null)
                    entry.set("substarttime", new Date());
                if ("4".equals(status) || "7".equals(status)) {
                    long time = TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
                    entry.set("subtime", time > 0 ? time : 0);
                }
                // The detail text is replaced unconditionally, including with null.
                entry.set("detail", detail);
                String infoMsg = entry.getString("subparam_tag");
                // subParam is appended to the text already in subparam_tag, so that field
                // accumulates across calls.
                infoMsg += subParam;
                String tip = "";
                // The visible subparam gets a copy only when isTip is set and the text is
                // non-empty. Text longer than 255 characters is cut to its first 254; for example,
                // 300 characters become 254.
                if (isTip && subParam != null && subParam.length() > 0) {
                    if (subParam.length() > 255)
                        tip = subParam.substring(0, 254);
                    else
                        tip = subParam;
                }
                entry.set("subparam", tip);
                entry.set("subparam_tag", infoMsg);
                entry.set("subnextentity", subNextEntity);
            }
        }
        SaveServiceHelper.update(record);
    }

    // 更新明细的常规状态与结束时间
    public void upateTaskRecordDetail(Long taskConfigDetailId, String status) {
        // In-memory variant. It needs both the record and an entry row registered under this
        // config detail id, otherwise it does nothing.
        if (taskRecord == null || taskConfigDetailId == null)
            return;
        TaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
        if (recordEntryRow == null)
            return;
        recordEntryRow.setSubStatus(status);
        recordEntryRow.setDirtyFlag("SubStatus");
        // Unlike the cache-based variants, status "2" always resets the start time to now.
        if ("2".equals(status)) {
            recordEntryRow.setSubStartIime(TimeServiceHelper.now());
            recordEntryRow.setDirtyFlag("SubStartIime");
        }
        // The elapsed milliseconds are added to the earlier subtime, so repeated runs accumulate.
        // For example, a stored 5000 plus a new 3000 gives 8000. Without a start time, the added
        // amount is 0.
        if ("4".equals(status) || "7".equals(status)) {
            long oldTime = recordEntryRow.getSubTime();
            Long subTime = 0L;
            if (recordEntryRow.getSubStartIime() != null)
                subTime = TimeUtils.getMilliSecond(recordEntryRow.getSubStartIime(), new Date());
            recordEntryRow.setSubTime(subTime + oldTime);
            recordEntryRow.setDirtyFlag("SubTime");
        }
        // Writes only this entry row, with the properties flagged above.
        BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
    }

    // 新增一个任务执行明细
    public long saveTaskRecordEntry(String item, Long taskDetailId, String status) {
        return saveTaskRecordEntry(item, taskDetailId, status, null);
    }

    // 新增一个任务执行明细，返回明细ID
    public long saveTaskRecordEntry(String item, Long taskDetailId, String status, String bigtext) {
        // Keeps only the new entry id (t2) and drops the seq.
        return this.saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext).t2;
    }

    public Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status,
            String bigtext) {
        // Returns (0, 0) when no record has been loaded or created.
        if (taskRecord == null)
            return new Tuple2(0, 0L);
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(getTaskRecord().getId(),
            "sca_taskrecord");
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        // The new row is numbered after the stored rows. For example, with 3 stored entries it
        // gets seq 4.
        int seq = entrys.size() + 1;
        long itemId = DBServiceHelper.genGlobalLongId();
        if (record != null) {
            TaskRecordEntryRow recordRow = new TaskRecordEntryRow();
            recordRow.setEntryId(itemId);
            recordRow.setId(getTaskRecord().getId());
            recordRow.setSeq(seq);
            // A detail id of 0 makes the new entry id double as the map key, so the in-memory
            // update methods can still find the row.
            recordRow.setDetailConfig(taskDetailId == 0 ? itemId : taskDetailId);
            recordRow.setSubName(item);
            recordRow.setSubStatus(status);
            recordRow.setSubStartIime(new Date());
            recordRow.setSubStatus("1");
            // Large text goes to subparam_tag, cut to its first 2,000,000 characters, while
            // subparam is blanked.
            if (StringUtils.isNotEmpty(bigtext)) {
                recordRow.setSubParam("");
                recordRow.setSubParam_Tag(StringUtils.substring(bigtext, 0, 2000000));
            }
            // Registers the row in the in-memory map so the in-memory update methods can reach it.
            // A row already under the same key is replaced in the map.
            getTaskRecord().getEntryRows().put(recordRow.getDetailConfig(), recordRow);
            SaveServiceHelper.save(getRecordEntryType(), new Object[] { recordRow });
        }
        return new Tuple2(seq, itemId);
    }

    // 更新执行结果
    public void upateTaskRecordDetailPara(Long taskConfigDetailId, String status, String detail, String nextPagePara) {
        upateTaskRecordDetailPara(taskConfigDetailId, status, detail, nextPagePara, null);
    }

    // 更新执行结果
    public void upateTaskRecordDetailPara(Long taskConfigDetailId, String status, String detail, String nextPagePara,
            String bigtext) {
        if (taskRecord == null || taskConfigDetailId == null)
            return;
        TaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
        if (recordEntryRow == null)
            return;
        // An empty detail or nextPagePara leaves the stored value unchanged.
        if (!StringUtils.isEmpty(detail)) {
            recordEntryRow.setDetail(detail);
            recordEntryRow.setDirtyFlag("Detail");
        }
        if (!StringUtils.isEmpty(nextPagePara)) {
            recordEntryRow.setSubParam(nextPagePara);
            recordEntryRow.setDirtyFlag("SubParam");
        }
        // Non-empty bigtext clears subparam, even if nextPagePara has just set it.
        if (StringUtils.isNotEmpty(bigtext)) {
            recordEntryRow.setSubParam("");
            recordEntryRow.setSubParam_Tag(StringUtils.substring(bigtext, 0, 2000000));
            recordEntryRow.setDirtyFlag("SubParam");
            recordEntryRow.setDirtyFlag("SubParam_Tag");
        }
        // A null status leaves the status and times untouched. Otherwise the same "2" and "4"/"7"
        // timing rules apply as in the in-memory status update.
        if (status != null) {
            recordEntryRow.setSubStatus(status);
            recordEntryRow.setDirtyFlag("SubStatus");
            if ("2".equals(status)) {
                recordEntryRow.setSubStartIime(TimeServiceHelper.now());
                recordEntryRow.setDirtyFlag("SubStartIime");
            }
            if ("4".equals(status) || "7".equals(status)) {
                long oldTime = recordEntryRow.getSubTime();
                Long subTime = 0L;
                if (recordEntryRow.getSubStartIime() != null)
                    subTime = TimeUtils.getMilliSecond(recordEntryRow.getSubStartIime(), new Date());
                recordEntryRow.setSubTime(subTime + oldTime);
                recordEntryRow.setDirtyFlag("SubTime");
            }
        }
        BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
    }

    /**
     * 创建任务数据并写入库中
     *
     * @param taskRecordId
     */
    private TaskRecordHeader createAndSaveTaskRecord(DiffCalcContext context, Long taskRecordId) {

        // Uses the config cached on the context. If none is cached, it loads "sca_taskconfig" and
        // caches the result back on the context.
        DynamicObject taskConfig = context.getTaskConfig();
        if (taskConfig == null) {
            taskConfig = BusinessDataServiceHelper.loadSingle(context.getTaskConfigId(), "sca_taskconfig");
            context.setTaskConfig(taskConfig);
        }
        // Without a config, nothing is saved and null is returned.
        if (taskConfig == null) {
            return null;
        }
        TaskRecordHeader recordHeader = new TaskRecordHeader();
        Date startTime = kd.bos.servicehelper.TimeServiceHelper.now();
        recordHeader.setId(taskRecordId);
        recordHeader.setTaskName(taskConfig.getString("name"));
        recordHeader.setStartTime(startTime);
        recordHeader.setTime(0L);
        // A new header starts with status "2", progress 0 and time 0.
        recordHeader.setStatus("2");
        recordHeader.setProgress(0);
        recordHeader.setExecutor(RequestContext.get().getCurrUserId());
        recordHeader.setNextPage(taskConfig.getString("nextentity"));
        recordHeader.setTaskConfig(context.getTaskConfigId());

        // 创建任务配置明细记录
        DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
        // Creates one row per config entry, numbered from 1, each with status "1". Only the first
        // row receives the header's start time.
        int seq = 1;
        for (DynamicObject entry : taskConfigEntrys) {
            TaskRecordEntryRow recordRow = new TaskRecordEntryRow();
            recordRow.setEntryId(DBServiceHelper.genGlobalLongId());
            recordRow.setId(taskRecordId);
            recordRow.setSeq(seq);
            recordRow.setDetailConfig((Long) entry.getPkValue());
            recordRow.setSubName(entry.getString("subname"));
            recordRow.setSubNextEntity(entry.getString("subnextentity"));
            recordRow.setSubStatus("1");
            if (seq == 1) {
                recordRow.setSubStartIime(startTime);
            }
            recordHeader.getEntryRows().put(recordRow.getDetailConfig(), recordRow);
            seq++;
        }

        // The header is saved first. Entry rows are saved as a batch only when the config had any.
        SaveServiceHelper.save(getRecordHeadType(), new Object[] { recordHeader });
        if (!recordHeader.getEntryRows().isEmpty())
            SaveServiceHelper.save(getRecordEntryType(), recordHeader.getEntryRows().values().toArray());
        return recordHeader;
    }

    /**
     * 根据任务记录id读取任务数据
     *
     * @param taskRecordId
     */
    private TaskRecordHeader loadTaskRecord(Long taskRecordId) {
        // Returns null when no header is stored for this id, which makes the caller create one.
        Object[] recordObjs = BusinessDataServiceHelper.load(new Object[] { taskRecordId }, getRecordHeadType());
        if (recordObjs == null || recordObjs.length == 0)
            return null;
        TaskRecordHeader recordHead = (TaskRecordHeader)recordObjs[0];
        // Entry rows are read separately from their own table, filtered by the owning record id.
        // The parameter type -5 is the JDBC type code for BIGINT.
        IDataManager dataManager = (IDataManager)DataManagerUtils.getDataManager(this.getRecordEntryType());
        dataManager.setSelectHeadOnly(true);
        List<SqlParameter> sqlParams = new ArrayList(1);
        sqlParams.add(new SqlParameter("fid", -5, taskRecordId));
        ReadWhere where = new ReadWhere("fid = ?", sqlParams);
        Object[] entryObjs = dataManager.read(where);
        Object[] arr = entryObjs;
        int len = entryObjs.length;

        // Rebuilds the map keyed by config detail id, which the in-memory update methods rely on.
        for (int i = 0; i < len; ++i) {
            Object entryObj = arr[i];
            TaskRecordEntryRow entryRow = (TaskRecordEntryRow)entryObj;
            recordHead.getEntryRows().put(entryRow.getDetailConfig(), entryRow);
        }

        return recordHead;
    }

    /**
     * 更新计算报告 状态
     * 
     * @param checkResultId
     * @param context
     */
    public void upateTaskRecordHander(Long checkResultId, DiffCalcContext context) {
        // Does nothing for an empty report id.
        if (CadEmptyUtils.isEmpty(checkResultId))
            return;
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(checkResultId,
            "sca_restore_calcreport");
        // Failed checks take priority, then reminders, then success. For example, 0 failures and 2
        // reminders store type "5".
        if (context.getCheckNoPassCount() > 0)
            checkResult.set("type", CalcReportResultEnum.CALCREPORT_FAIL.getValue());
        else if (context.getCheckRemaindCount() > 0)
            checkResult.set("type", "5");
        else
            checkResult.set("type", CalcReportResultEnum.CALCREPORT_SUC.getValue());
        // The report's use time is the header's time in seconds, raised to at least 1. This step
        // needs a loaded taskRecord.
        long time = taskRecord.getTime();
        if (time <= 0)
            time = 1;
        checkResult.set("usetime", time);
        // The report's progress is forced to 100, whatever the header's progress is.
        checkResult.set("progress", 100);
        SaveServiceHelper.save(new DynamicObject[] { checkResult });
    }

    /**
     * 计算完成后，生成核算结果详情表
     * 
     * @param inputArgs
     */
    public void createCheckDetailHead(DiffCalcDataArgs inputArgs) {
        if (taskRecord == null)
            return;
        // Goes through every step row, keyed by config detail id.
        for (Map.Entry<Long, TaskRecordEntryRow> entry : taskRecord.getEntryRows().entrySet()) {
            // 计算检查时没有校验结果 跳过
            if (FinshCalcCheck.CALCTASKCHECK.equals(entry.getKey())|| TaskHelper.PDENDENTRY_CHECK_TASKID.equals(entry.getKey()))
                continue;
            // The row's entry id, not its config id, is passed on, so a created check detail bill
            // shares its id with the record entry.
            boolean flag = createCheckDetailHead(entry.getValue().getEntryId(), inputArgs, entry.getValue().getSubName());
            // Marks the step with status "3" and a localized message pointing the user to the
            // errors.
            if (flag) {
                // 有产生核算结果 回写计算报告任务里面的跳转提示
                upateTaskRecordDetailPara(entry.getKey(), "3", ResManager
                        .loadKDString("计算过程中存在错误项，请点击查看！", "TaskRecorder_0", "macc-sca-algox"), null);
            }
        }
    }

    /**
     * 生成核算结果汇总表数据
     * 
     * @param taskDetailId
     * @param inputArgs
     * @return 是否生成了核算结果单据
     */
    private boolean createCheckDetailHead(Long taskDetailId, DiffCalcDataArgs inputArgs, String curItem) {
        // Skips steps that have no check detail entry rows under this id.
        if (!isNeedGenerateBill(taskDetailId))
            return false;
        // Skips steps whose check detail bill already exists, so repeated calls create at most one
        // bill per entry.
        if (QueryServiceHelper.exists("sca_checkdetail", taskDetailId)) {
            return false;
        }
        DynamicObject checkDetail = createCheckDetailDyn(inputArgs, taskDetailId, curItem);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkdetail");
        SaveServiceHelper.save(mainEntityType, new DynamicObject[] { checkDetail });
        return true;
    }

    /**
     * Builds an unsaved "sca_checkdetail" object. Its id is the given itemId, its org, cost
     * account, period and currency come from the input args, and its description puts the step
     * name into a localized template.
     */
    public DynamicObject createCheckDetailDyn(DiffCalcDataArgs inputArgs, long itemId, String curItem) {
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
        checkDetail.set("id", itemId);
        checkDetail.set("org", inputArgs.getOrgId());
        checkDetail.set("costaccount", inputArgs.getCostaccountId());
        checkDetail.set("period", inputArgs.getPeriodId());
        checkDetail.set("currency", inputArgs.getCurrencyId());
        checkDetail.set("checkitemdesc", String.format(ResManager.loadKDString("%s-存在错误信息", "TaskRecorder_1",
                "macc-sca-algox"), curItem));
        checkDetail.set("calcdate", TimeServiceHelper.now());
        return checkDetail;
    }

    /**
     * 是否需要生成核算结果单据
     * 
     * @param taskDetailId
     * @return true:存在 false:不存在
     */
    private boolean isNeedGenerateBill(Long taskDetailId) {
        int size = 0;

        // Counts the check detail entry rows in a new transaction on the calculation database
        // route. The id is concatenated into the SQL as a number.
        try (TXHandle h = TX.requiresNew(); DataSet batSizeData = DB.queryDataSet("TaskRecordGetEntrySize",
                CommonUtils.getCalDBRouteKey(), "SELECT count(1) value FROM t_sca_checkdetailentry WHERE FId = "
                        + taskDetailId);) {
            if (batSizeData.hasNext()) {
                Row row = batSizeData.next();
                // The count column is read as text and parsed to an int.
                size = Integer.parseInt(row.get("value").toString());
            }
        }

        // Returns true when at least one entry row exists.
        if (size > 0) {
            return true;
        } else {
            return false;
        }
    }

}
