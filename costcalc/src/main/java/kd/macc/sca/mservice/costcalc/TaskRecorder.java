/*
 * Extends the difference-calculation task recorder for cost calculation runs.
 * loadOrCreateTaskRecord has to come first: it wraps the cost context in a DiffCalcContext for the
 * parent and keeps inputArgs. The other methods return early without a loaded record, and
 * updateAndSaveCalcReport also reads inputArgs. Batch-aware overloads turn per-batch progress and
 * completion into parent calls. Errors are gathered per execution detail during the run, and
 * createCheckDetailHead turns them into check details at the end. updateAndSaveCalcReport copies
 * the stored record into the calculation report.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.TaskRecordEntryRow;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;
import kd.macc.sca.algox.utils.CalcReportHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本计算的任务执行记录：在差异计算的任务执行记录上加上分批进度、计算错误和计算报告
 */
public class TaskRecorder extends kd.macc.sca.algox.restore.common.TaskRecorder {

    private CostCalcArgs inputArgs;

    /**
     * 执行明细id -> 计算错误信息，计算结束时生成核算结果详情
     */
    private final Map<Long, String> calcErrors = new HashMap<>(4);

    /**
     * 读取或新建任务执行记录，记录id写回输入参数
     */
    public TaskRecordHeader loadOrCreateTaskRecord(CostCalcContext context) {
        // Kept for updateAndSaveCalcReport, which reads the report id from it.
        inputArgs = context.getInputArgs();
        DiffCalcDataArgs recordArgs = new DiffCalcDataArgs();
        recordArgs.setTaskRecordId(inputArgs.getTaskRecordId());
        DiffCalcContext recordContext = new DiffCalcContext();
        recordContext.setInputArgs(recordArgs);
        recordContext.setTaskConfigId(context.getTaskConfigId());
        // The parent works on a DiffCalcContext, so only the task record id and config id are
        // carried over.
        TaskRecordHeader taskRecord = loadOrCreateTaskRecord(recordContext);
        // The parent may create a record and set its id on recordArgs; copying it back lets later
        // steps of this run reuse the same record.
        inputArgs.setTaskRecordId(recordArgs.getTaskRecordId());
        return taskRecord;
    }

    /**
     * 增加进度（分批计算时按批次调用）
     */
    public void upateTaskRecord(int progress, String status, int currBatch, int totalBatch) {
        logger.info(String.format("成本计算进度：第 %s / %s 批，+%s", currBatch, totalBatch, progress));
        // progress is an increment, as the "+" in the log line shows.
        upateTaskRecord(progress, status);
    }

    /**
     * 分批计算时，只有最后一批完成才算该步骤完成
     */
    public void upateTaskRecordDetail(long detailConfigId, String status, int currBatch, int totalBatch) {
        // A batch reporting "4" counts only when it is the last: batch 2 of 3 is ignored, batch 3
        // of 3 passes; other statuses pass for every batch.
        if ("4".equals(status) && currBatch < totalBatch) {
            return;
        }
        upateTaskRecordDetail(Long.valueOf(detailConfigId), status);
    }

    public void upateTaskRecordDetail(long detailConfigId, String status, String detail, String errorInfo) {
        // No next-page parameter is passed.
        upateTaskRecordDetailPara(detailConfigId, status, detail, null, errorInfo);
    }

    public void upateTaskRecordDetailPara(long detailConfigId, String detail, String nextPagePara) {
        upateTaskRecordDetailPara(detailConfigId, null, detail, nextPagePara);
    }

    /**
     * 新增一个执行明细，返回其id（也是其明细配置id）
     */
    public long createTaskRecordDetail(String item, String bigtext) {
        // The new detail starts in status "2", the status getCurrentTaskRecordDetail looks for.
        return saveTaskRecordEntry(item, 0L, "2", bigtext);
    }

    /**
     * 正在执行的明细配置id，没有时为 0
     */
    public long getCurrentTaskRecordDetail() {
        if (getTaskRecord() == null) {
            return 0L;
        }
        // With several rows in status "2", the first found in the map's iteration order wins.
        for (TaskRecordEntryRow row : getTaskRecord().getEntryRows().values()) {
            if ("2".equals(row.getSubStatus())) {
                return row.getDetailConfig();
            }
        }
        return 0L;
    }

    /**
     * 记下计算错误；没有正在执行的明细时新增一个
     */
    public void insertCalcErrorInfo(long detailConfigId, long costObjectId, String errMsg) {
        // Without a loaded record, errors are dropped.
        if (getTaskRecord() == null) {
            return;
        }
        // A detail id of 0 or one not on the record gets a new "计算过程调度" detail to hold the error.
        if (detailConfigId == 0L || !getTaskRecord().getEntryRows().containsKey(detailConfigId)) {
            detailConfigId = createTaskRecordDetail(ResManager.loadKDString("计算过程调度", "TaskRecorder_2",
                    "macc-sca-mservice"), null);
        }
        String costObject = costObjectId == 0L ? "" : costObjectId + ": ";
        // Errors on one detail join with newlines, for example "401: a" and "b" for cost object 0
        // give "401: a\nb".
        calcErrors.merge(detailConfigId, costObject + errMsg, (a, b) -> a + "\n" + b);
    }

    /**
     * 把计算报告的进度、状态、明细与任务执行记录同步
     */
    public void updateAndSaveCalcReport(int checkWay) {
        // Nothing happens without a record or with a null or 0 report id.
        if (getTaskRecord() == null || inputArgs.getCalcReportId() == null || inputArgs.getCalcReportId() == 0L) {
            return;
        }
        // The record is reloaded from storage by id, so the report gets what was last saved.
        CalcReportHelper.saveCalcReport(inputArgs.getCalcReportId(),
                BusinessDataServiceHelper.loadSingle(getTaskRecord().getId(), "sca_taskrecord"));
    }

    /**
     * 为有计算错误的执行明细生成核算结果详情，明细状态改为 3
     *
     * @return 是否生成了核算结果详情
     */
    public boolean createCheckDetailHead(CostCalcArgs args) {
        // Returns false when there is no record or no error was collected.
        if (getTaskRecord() == null || calcErrors.isEmpty()) {
            return false;
        }
        DiffCalcDataArgs detailArgs = new DiffCalcDataArgs();
        detailArgs.setOrgId(args.getOrgId());
        detailArgs.setCostaccountId(args.getCostAccountId());
        detailArgs.setPeriodId(args.getPeriodId());
        detailArgs.setCurrencyId(args.getCurrencyId());
        // Each detail with errors gets its own check detail, saved one at a time, and its status
        // set to "3" with a prompt to view the errors.
        for (Map.Entry<Long, String> error : calcErrors.entrySet()) {
            TaskRecordEntryRow row = getTaskRecord().getEntryRows().get(error.getKey());
            DynamicObject checkDetail = createCheckDetailDyn(detailArgs, row.getEntryId(), row.getSubName());
            DynamicObject entry = checkDetail.getDynamicObjectCollection("entryentity").addNew();
            // Only the first 250 characters of the joined messages are kept.
            entry.set("checkdetail", StringUtils.substring(error.getValue(), 0, 250));
            SaveServiceHelper.save(new DynamicObject[] { checkDetail });
            upateTaskRecordDetailPara(error.getKey(), "3", ResManager.loadKDString("计算过程中存在错误项，请点击查看！",
                    "TaskRecorder_0", "macc-sca-mservice"), null);
        }
        return true;
    }
}
