/*
 * Creates, fills and updates restore calculation execution reports ("sca_restore_calcreport"
 * records), and changes report step rows directly in the database. A caller first creates a header
 * with one of the initDiffCalcReport overloads, which returns the generated id. That id is then
 * passed to saveDiffCalcReport to copy a task record's totals and step entries, or to a
 * saveDiffCalcReportEntry overload to append one step row at a time. getSucByCalcReportId counts
 * the distinct cost objects and cost centers in results linked to a report. The
 * changeEntryStatusById and clearReportEntryById methods update or delete rows of
 * t_sca_alloccountrpt_step, each inside its own new transaction.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.enums.CalcReportResultEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * All methods are static and the class holds no fields, so calls share state only through the
 * stored records. Each load-modify-save method reloads the report by id.
 */
public class RestoreCalcReportHelper extends CalcReportHelper {


    /**
     * Builds and saves a new report header from values on a form model and returns its generated
     * id. It returns null without loading or saving anything when the model is null. The task name
     * comes from the task config loaded by taskId.
     */
    public static Long initDiffCalcReport(Long taskId, IDataModel model,String taskType) {
        if(model == null) {
            return null;
        }
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject newCalcReport = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        Long id = ID.genLongId();
        String taskName = taskConfig.getString("name");
        // When taskType is "3", a localized suffix is joined with a dash, so a task named "A"
        // becomes "A-<suffix>".
        if("3".equals(taskType)){
            taskName = String.format("%s-%s",taskName,  ResManager.loadKDString("指定物料", "RestoreCalcReportHelper_0", "macc-sca-algox", new Object[0]));
        }
        newCalcReport.set("id", id);
        newCalcReport.set("taskname", taskName);
        newCalcReport.set("calcdate", TimeServiceHelper.now());
        // Usetime and progress start at 0 and type at "2". saveDiffCalcReport later overwrites all
        // three from the task record.
        newCalcReport.set("usetime", 0);
        newCalcReport.set("type", "2");
        newCalcReport.set("progress", 0);
        // The executor is the current request user's id parsed as a long. A non-numeric id would
        // throw NumberFormatException before anything is saved.
        newCalcReport.set("executor", Long.parseLong(RequestContext.get().getUserId()));
        newCalcReport.set("billtype",taskType);//类型
        // Reference fields are copied from the model as whole DynamicObjects. The args overload
        // sets them by id instead.
        newCalcReport.set("currency", (DynamicObject) model.getValue("currency"));
        newCalcReport.set("org", (DynamicObject) model.getValue("org"));
        newCalcReport.set("costaccount", (DynamicObject) model.getValue("costaccount"));
        newCalcReport.set("period", (DynamicObject) model.getValue("period"));

        // Requests one bill number from the coding rule, using a fresh blank object. If the rule
        // returns an empty array, billno is left unset and the header is still saved.
        String[] numberArr = CodeRuleServiceHelper.getBatchNumber("sca_restore_calcreport", BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport"), "", 1);
        if (numberArr.length > 0) {
            newCalcReport.set("billno", numberArr[0]);
        }

        newCalcReport.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{newCalcReport});
        return id;
    }

    /**
     * 根据差异核算参数初始化执行报告
     *
     * @param taskId 任务的id
     * @param args   差异核算结转参数
     * @return 差异核算执行报告id
     */
    public static Long initDiffCalcReport(Long taskId, DiffCalcDataArgs args,String taskType) {
        // Works the same way as the model overload, but takes reference ids from args. The task
        // name is used unchanged, with no suffix for type "3". Returns null when args is null.
        if(args == null) {
            return null;
        }
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject newCalcReport = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        Long id = ID.genLongId();

        newCalcReport.set("id", id);
        newCalcReport.set("taskname", taskConfig.getString("name"));
        newCalcReport.set("calcdate", TimeServiceHelper.now());
        newCalcReport.set("usetime", 0);
        newCalcReport.set("type", "2");
        newCalcReport.set("progress", 0);
        newCalcReport.set("executor", Long.parseLong(RequestContext.get().getUserId()));
        newCalcReport.set("billtype",taskType);//类型
        newCalcReport.set("currency", args.getCurrencyId());
        newCalcReport.set("org", args.getOrgId());
        newCalcReport.set("costaccount", args.getCostaccountId());
        newCalcReport.set("period", args.getPeriodId());

        String[] numberArr = CodeRuleServiceHelper.getBatchNumber("sca_restore_calcreport", BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport"), "", 1);
        if (numberArr.length > 0) {
            newCalcReport.set("billno", numberArr[0]);
        }

        newCalcReport.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{newCalcReport});
        return id;
    }

    /**
     * Passes a null period, so the report's period is never replaced.
     */
    public static void saveDiffCalcReport(Long calcReportId, DynamicObject taskRecord) {
        saveDiffCalcReport(calcReportId, taskRecord, null);
    }

    /**
     * Copies the task record's header totals and step entries onto the report, then saves
     * everything in one call. The period is replaced only when calcPeriodId is non-null and
     * differs from the stored one.
     */
    public static void saveDiffCalcReport(Long calcReportId, DynamicObject taskRecord, Long calcPeriodId) {
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport");
        calcReport.set("usetime", taskRecord.get("time"));//单据总耗时
        calcReport.set("progress", taskRecord.get("progress"));//进度
        calcReport.set("type", taskRecord.get("status"));//重新分配当前步骤
        calcReport.set("nextpagepara", taskRecord.get("nextpagepara"));
        Long periodId = calcReport.getLong("period.id");
        if (calcPeriodId != null && !periodId.equals(calcPeriodId)) {
            calcReport.set("period", calcPeriodId);
        }

        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection calaReportEntrys = calcReport.getDynamicObjectCollection("entryentity");

        //处理重复的step
        List<Long> unClearId = new ArrayList<>(16);
        for (CalcReportEntryEnum value : CalcReportEntryEnum.values()) {
            unClearId.add(value.id);
        }
        // Keeps only existing rows whose id matches a CalcReportEntryEnum id and drops all others.
        // The task-record rows below are then appended after the kept rows.
        calaReportEntrys.removeIf(calaReportEntry -> !unClearId.contains(calaReportEntry.getLong("id")));

        // Seq restarts at 1 for the appended rows and rises by one per task-record entry, whatever
        // numbers the kept rows carry.
        int seq = 1;

        for (DynamicObject entry : taskRecordEntrys) {
            //处理执行时长
            String longTime = entry.get("subtime") == null ? "0" : entry.get("subtime").toString();
            BigDecimal sortTime = new BigDecimal(longTime).divide(new BigDecimal("1000"), 2,
                BigDecimal.ROUND_HALF_UP);

            DynamicObject calaReportEntry = calaReportEntrys.addNew();//单据体行
            calaReportEntry.set("id", entry.getLong("id"));
            // Detailconfig points at the task-record entry's primary key, and the row reuses that
            // entry's id.
            calaReportEntry.set("detailconfig", entry.getPkValue());
            calaReportEntry.set("item", entry.getString("subname"));//步骤名称
            calaReportEntry.set("subnextentity", entry.getString("subnextentity"));
            calaReportEntry.set("result", entry.get("substatus"));//执行结果
            calaReportEntry.set("cnsmtime", sortTime);//耗时
            calaReportEntry.set("subparam", entry.get("subparam"));//步骤参数
            calaReportEntry.set("bigtext", entry.get("subparam"));//步骤参数
            // Subparam is stored in two fields. The tag is cut to its first 2,000,000 characters,
            // and a null tag stays null under StringUtils.substring.
            calaReportEntry.set("bigtext_tag", StringUtils.substring(entry.getString("subparam_tag"),0,2000000));//步骤参数

            //对于错误提示进行截断显示
            if (entry.get("detail") != null && !"".equals(entry.get("detail"))) {
                StringBuilder erroStr = new StringBuilder();
                erroStr.append(entry.get("detail"));
                calaReportEntry.set("detail", erroStr.length() > 50 ? erroStr.substring(0, 50) : erroStr.toString());
            }
            // 执行开始时间，执行失败的错误表述
            calaReportEntry.set("substarttime", entry.get("substarttime"));
            // Substatus must be non-null here, or equals throws. For "3" or "7" the full,
            // untruncated detail goes into checkdesc.
            if (entry.get("substatus").equals("3") || entry.get("substatus").equals("7")) {
                calaReportEntry.set("checkdesc", entry.get("detail"));
            }
            calaReportEntry.set("seq", seq++);//执行顺序
        }
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }

    /**
     * 回写单据头和单据体的执行状态，用于核算执行
     *
     * @param calcReportId 单据id
     * @param item         步骤名称
     */
    public static void saveDiffCalcReportEntry(Long calcReportId, int seq, String item, Date startTime, CalcReportResultEnum result, Exception e) {
        // Appends one execution step row and saves the report. A seq of 0 means the collection
        // size after adding, so a report with two rows gets seq 3.
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport");
        //获取单据体
        DynamicObjectCollection entrys = calcReport.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entrys.addNew();
        entry.set("id", ID.genLongId());
        entry.set("seq", seq != 0 ? seq : entrys.size());
        entry.set("item", item);
        // Cnsmtime is the span from startTime to now, as computed by TimeUtils.getMilliSecond.
        entry.set("cnsmtime", TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now()));
        entry.set("result", result.getValue());
        // Only an exception with stack frames is recorded. Its cause is written first (printed as
        // "null" if absent), then each frame on its own line, with the whole text cut to 255
        // characters.
        if (e != null && e.getStackTrace() != null && e.getStackTrace().length > 0) {
            StringBuilder erroStr = new StringBuilder();
            erroStr.append(e.getCause()).append('\n');
            for (StackTraceElement traceElement : e.getStackTrace()) {
                erroStr.append(traceElement).append('\n');
            }
            entry.set("checkdesc", erroStr.length() > 255 ? erroStr.substring(0, 255) : erroStr.toString());
        }
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }

    /**
     * 回写单据头和单据体的执行状态，用于核算校验
     *
     * @param calcReportId 单据id
     * @param item         步骤名称
     */
    public static void saveDiffCalcReportEntry(Long calcReportId, int seq, String item, Date startTime, Long checkResultId, int failCount) {
        // Appends one check step row. Seq is stored exactly as given, even 0. A failCount of 0
        // marks the row passed; any other value marks it not passed.
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport");
        //获取单据体
        DynamicObjectCollection entrys = calcReport.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entrys.addNew();
        entry.set("id", ID.genLongId());
        entry.set("seq", seq);
        entry.set("item", item);
        entry.set("cnsmtime", TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now()));
        if (failCount == 0) {
            //校验通过
            entry.set("result", CalcReportResultEnum.CALCREPORT_PASS.getValue());
        } else {
            //校验不通过
            entry.set("result", CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
            JSONObject pagePara = new JSONObject();
            pagePara.accumulate("checkResultId", String.valueOf(checkResultId));
        }
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }

    /**
     * 更新核算执行报告单据头中总耗时、当前步骤、进度、下一操作页面的参数
     *
     * @param calcReportId
     * @param taskRecoradId
     */
    public static void updateReportHeadByTaskRecord(Long calcReportId, Long taskRecoradId) {
        // Reads only time, status, progress and nextpagepara from the task record with the given
        // id, then copies them onto the report header.
        DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "time,status,progress,nextpagepara", new QFilter("id", "=", taskRecoradId).toArray());
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_calcreport");
        calcReport.set("usetime", taskRecord.get("time"));//单据总耗时
        calcReport.set("progress", taskRecord.get("progress"));//进度
        calcReport.set("type", taskRecord.get("status"));//重新分配当前步骤
        calcReport.set("nextpagepara", taskRecord.get("nextpagepara"));
        SaveServiceHelper.update(calcReport);
    }

    /**
     * 根据差异核算的执行报告id来获取成功核算的对象和成本中心数量
     *
     * @param calcReportId 差异核算的执行报告
     */
    public static Map<String, Integer> getSucByCalcReportId(Long calcReportId) {
        // The key labels the query for the algo engine.
        String algoKey = "kd.macc.sca.algox.utils.getSucByCalcReportId";
        QFilter qfCalcReport = new QFilter("calcreport", "=", calcReportId);
        String selectFields = "costobject,costcenter";
        // Returns one row per calculation result linked to the report.
        DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "sca_diffcalcresult", selectFields, new QFilter[]{qfCalcReport}, null);
        Map<String ,Integer> result = new HashMap<>();
        // Sets remove duplicates, so rows (1,10), (1,11) and (2,10) give a costobject count of 2
        // and a costcenter count of 2. A null id counts as one member.
        Set<Long> costObjectIds = new HashSet<>();
        Set<Long> costCenterIds = new HashSet<>();
        Iterator<Row> it = calcResult.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            costObjectIds.add(row.getLong("costobject"));
            costCenterIds.add(row.getLong("costcenter"));
        }
        // When there are no results, both counts are 0.
        result.put("costobject", costObjectIds.size());//对象的个数
        result.put("costcenter", costCenterIds.size());//成本中心的个数
        return result;
    }


    /**
     * 根据id将状态置为异常
     */
    public static void changeEntryStatusById(Long id) {
        // Runs in its own new transaction, independent of any caller transaction, and sets fresult
        // to '2' on every step row whose fentryid equals id.
        TXHandle handle = TX.requiresNew();
        Throwable e = null;
        try {
            try {
                DB.execute(DBRoute.of("cal"), "update t_sca_alloccountrpt_step set fresult='2' where fentryid =" + id);
            } catch (Exception e1) {
                // A failed statement marks the transaction for rollback before the error is
                // rethrown.
                handle.markRollback();
                throw e1;
            }
        } catch (Throwable error) {
            e = error;
            throw error;
        } finally {
            // The handle is always closed. If an error is already propagating, a failure during
            // close is attached as suppressed, so the original error is the one thrown.
            if (handle != null) {
                if (e != null) {
                    try {
                        handle.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    handle.close();
                }
            }

        }
    }

    /**
     * 根据id将执行处于某种状态
     */
    public static void changeEntryStatusById(Long id, String status) {
        // Same transaction handling as the one-argument version, but the status is bound as a
        // statement parameter.
        TXHandle handle = TX.requiresNew();
        Throwable e = null;
        try {
            try {
                DB.execute(DBRoute.of("cal"), "update t_sca_alloccountrpt_step set fresult=? where fentryid =" + id, new Object[]{status});
            } catch (Exception e1) {
                handle.markRollback();
                throw e1;
            }
        } catch (Throwable error) {
            e = error;
            throw error;
        } finally {
            if (handle != null) {
                if (e != null) {
                    try {
                        handle.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    handle.close();
                }
            }

        }
    }

    /**
     * 根据id清空单据体
     */
    public static void clearReportEntryById(Long id) {
        // Deletes every step row whose fentryid equals id inside a new transaction. The rollback
        // and close handling match the status-update methods.
        TXHandle handle = TX.requiresNew();
        Throwable e = null;
        try {
            try {
                DB.execute(DBRoute.of("cal"), "delete from t_sca_alloccountrpt_step where fentryid =" + id);
            } catch (Exception e1) {
                handle.markRollback();
                throw e1;
            }
        } catch (Throwable error) {
            e = error;
            throw error;
        } finally {
            if (handle != null) {
                if (e != null) {
                    try {
                        handle.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    handle.close();
                }
            }

        }
    }
}
