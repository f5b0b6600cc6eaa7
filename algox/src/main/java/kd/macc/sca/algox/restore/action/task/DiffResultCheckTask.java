/*
 * Checks the cost-difference results of one org, cost account and period for internal consistency,
 * as a scheduled task. Each check follows the same pattern. It queries amounts from several bills,
 * projects them into columns that line up, unions and sums them, and keeps rows whose sides do not
 * balance. Most checks first run a cheap total over all rows and only repeat the work per cost
 * center, cost object and subelement when the total is off. When a check fails, getItemId appends
 * an entry to the task record, and most checks also save a sca_checkreportdetail object with the
 * same id holding one line per mismatch. The int each check returns counts warnings, and check
 * passes it back to the caller.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.TaskRecordEntryRow;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Each private check returns 0 when its amounts balance. A failing check returns 1, except
 * diffMergeDataCheck, which can return up to 4. A check that returns 0 writes nothing. Checks
 * share no instance state; all inputs arrive through DiffCheckArgs.
 */
public class DiffResultCheckTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(DiffResultCheckTask.class);
    /**
     * Caps how many detail lines one check writes. The loops test seq > MAX_ERROR_SIZE before
     * adding, so seq values 0 through 2000 are written, which is 2001 lines. Two sections of
     * diffMergeDataCheck use five times this cap.
     */
    private static final int MAX_ERROR_SIZE = 2000;

    /**
     * Entry point of the scheduler. The arguments come either from a stored sca_parparam record
     * named by "paramId" or from inline JSON under "param". The check to run is named by "task".
     */
    @Override
    public void execute(RequestContext request, Map<String, Object> paramMap) throws KDException {
        DiffCheckArgs dataArgs = null;
        try {
            String json = null;
            // When "paramId" is present, the inline "param" value is ignored. The cast assumes the
            // map holds a Long, so any other type fails here and is rethrown below as a business
            // exception.
            if (paramMap.containsKey("paramId")) {
                Long paramId = (Long) paramMap.get("paramId");
                DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam", "type,param_tag", new QFilter("id", "=", paramId).toArray());
                // If no sca_parparam row matches the id, json stays null and goes to the parser
                // unchanged.
                if (!dyns.isEmpty()) {
                    json = dyns.get(0).getString("param_tag");
                }
            } else {
                json = (String) paramMap.get("param");
            }
            // Maps the JSON onto DiffCheckArgs. Every check reads org, cost account, period,
            // previous period, date range, currency and task record id from this object.
            dataArgs = JSON.parseObject(json, DiffCheckArgs.class);
        } catch (Exception e) {
            // Any lookup, cast or parse failure becomes a KDBizException carrying only the
            // original message; the stack trace of the cause is not passed on.
            throw new KDBizException(e.getMessage());
        }
        Object task = paramMap.get("task");
        // Without a "task" entry, execute stops after parsing and runs no check, so a bad "param"
        // still throws while a missing "task" is silent.
        if (task == null) {
            return;
        }
        check(dataArgs, task.toString());
    }

    /**
     * Runs the one check named by task and returns its warning count. A name that matches no case
     * returns 0 and logs nothing. The same start time goes to the chosen check, so the elapsed
     * time saved by getItemId covers all the querying done before a failure is found.
     */
    public int check(DiffCheckArgs dataArgs, String task) {
        int warnSize = 0;
        long start = System.currentTimeMillis();
        // Each case logs the elapsed milliseconds from start to the end of its check. Because
        // start is taken before the switch, the logged time is the whole check.
        switch (task) {
            case "downDiffprePeriodAndCurPeriodCheck":
                warnSize = downDiffprePeriodAndCurPeriodCheck(dataArgs, start);
                logger.info("检查期初下阶差异的与上期期末是否一致-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "diffInAmtCheck":
                warnSize += diffInAmtCheck(dataArgs, start);
                logger.info("检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "downDiffAllocFactCheck":
                warnSize += downDiffAllocFactCheck(dataArgs, start);
                logger.info("检查下阶差异•本期差异转出与差异分配单（完工）金额是否一致-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "downDiffAllocInCheck":
                warnSize += downDiffAllocInCheck(dataArgs, start);
                logger.info("检查下阶差异•期末在产品与差异分配单（在制）金额是否一致-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "downDiffCalcCheck":
                warnSize += downDiffCalcCheck(dataArgs, start);
                logger.info("检查“期初在产品+本期投入=本期差异转出+期末在产品”-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "diffPrePeriodAndCurPeriodCheck":
                warnSize += diffPrePeriodAndCurPeriodCheck(dataArgs, start);
                logger.info("检查期初与上期期末是否一致-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "diffMergeDataCheck":
                warnSize += diffMergeDataCheck(dataArgs, start);
                logger.info("检查“本期完工=计算结果单•本期完工+未吸收费用差异•本期完工+下阶差异•本期差异转出”-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "diffResultActCheck":
                warnSize += diffResultActCheck(dataArgs, start);
                logger.info("检查实际成本“期初在产品+本期投入=本期完工+期末在产品”-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "diffFactDataCheck":
                warnSize += diffFactDataCheck(dataArgs, start);
                logger.info(" 检查本期完工实际成本“分项成本合计=综合成本合计”-耗时：{}", (System.currentTimeMillis() - start));
                break;
            case "diffReportCheck":
                warnSize += diffReportCheck(dataArgs, start);
                logger.info("检查差异分摊对数报表-耗时：{}", (System.currentTimeMillis() - start));
                break;
            default:
                break;
        }
        return warnSize;
    }

    /**
     * Compares, per material, the standard-cost adjustment amounts reached through the material
     * allocation chain with the amounts held on sca_diffcalcresult. The work runs as a distributed
     * AlgoX job. The result is 1 if any material's two totals differ, with only a task record
     * entry written and no detail lines.
     */
    private int diffInAmtCheck(DiffCheckArgs dataArgs, long start) {
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        qFilter.and("appnum", "=", "sca");
        qFilter.and("allocstatus", "=", "2");
        // Left side of the chain: material allocations of this org, account and period with appnum
        // "sca" and allocstatus "2". Each row carries its matcollect reference as matcollectid,
        // plus the material that the final grouping uses.
        OrmInput matAllocDs = new OrmInput("getMatAlloc", "sca_matalloc", "matcollect matcollectid,material", qFilter.toArray());
        QFilter coqFilter = new QFilter("org", "=", dataArgs.getOrgId());
        coqFilter.and("bookdate", ">=", dataArgs.getStartDate());
        coqFilter.and("bookdate", "<=", dataArgs.getEndDate());
        coqFilter.and("billstatus", "=", 'C');
        // Material-use collection entries booked within the period's date range with billstatus
        // 'C'. Their entry id is the join key to matcollectid, and sourcebillentryid links onward
        // to cost records.
        OrmInput matcollectDs = new OrmInput("matcollect", "sca_matusecollect", "entryentity.id AS matusecolectentryid,entryentity.sourcebillentryid AS sourcebillentryid", coqFilter.toArray());
        QFilter costRFilter = new QFilter("calorg", "=", dataArgs.getOrgId());
        costRFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        costRFilter.and("period", "=", dataArgs.getPeriodId());
        costRFilter.and("bookdate", ">=", dataArgs.getStartDate());
        costRFilter.and("bookdate", "<=", dataArgs.getEndDate());
        costRFilter.and("calbilltype", "=", "OUT");
        // Cost record entries of billtype OUT in the same account, period and date range.
        // bizbillentryid matches sourcebillentryid, and rentryid is the entry id that the
        // difference bills point back to.
        OrmInput costRecordDs = new OrmInput("getCalCostRecord", "cal_costrecord_subentity", "id AS recordid,entry.id rentryid,entry.bizbillentryid AS bizbillentryid", costRFilter.toArray());
        QFilter diffFilter = new QFilter("biztype", "=", "B");
        diffFilter.and("calorg", "=", dataArgs.getOrgId());
        diffFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        diffFilter.and("bookdate", ">=", dataArgs.getStartDate());
        diffFilter.and("bookdate", "<=", dataArgs.getEndDate());
        // Standard-cost difference bill entries with biztype "B" in the date range. invbillentryid
        // is exposed as rentryid so the join below can match it by name, and adjustamt is the
        // amount being compared.
        OrmInput diffDs = new OrmInput("getCalCostRecord", "cal_stdcostdiffbill", "entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid,entryentity.adjustamt adjustamt", diffFilter.toArray());
        QFilter downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        downFilter.and("period", "=", dataArgs.getPeriodId());
        downFilter.and("entryentity2.type2", "=", "5");
        // Right side: sca_diffcalcresult entryentity2 rows with type2 "5", carrying material plus
        // curramt and curractamt for the mapper added further down.
        OrmInput diffInDs = new OrmInput("loadSubElementMfgFeeal", "sca_diffcalcresult", "entryentity2.material2 material,entryentity2.curramt2 as curramt,entryentity2.curractcostupamt2 as curractamt", downFilter.toArray());
        // All inputs become DataSetX nodes of one job session. Nothing runs until commit, so
        // joins, groupings and output must all be declared first.
        JobSession session = AlgoX.createSession("diffInCheck");
        DataSetX matAllocDsX = session.fromInput(matAllocDs);
        DataSetX matcollectDsX = session.fromInput(matcollectDs);
        DataSetX costRecordDsX = session.fromInput(costRecordDs);
        DataSetX diffDsX = session.fromInput(diffDs);
        DataSetX diffInDsX = session.fromInput(diffInDs);
        // The inner join keeps only allocation rows that have a matching collection entry. The
        // select keeps every allocation column and adds sourcebillentryid.
        DataSetX resultDsx = matAllocDsX.join(matcollectDsX).on("matcollectid", "matusecolectentryid").select(matAllocDsX.getRowMeta().getFieldNames(), new String[]{"sourcebillentryid"});
        // The left joins keep allocation rows that have no cost record or difference bill. Their
        // adjustamt is then empty and adds nothing to the material's sum.
        resultDsx = resultDsx.leftJoin(costRecordDsX).on("sourcebillentryid", "bizbillentryid").select(resultDsx.getRowMeta().getFieldNames(), new String[]{"rentryid"});
        resultDsx = resultDsx.leftJoin(diffDsX).on("rentryid", "rentryid").select(resultDsx.getRowMeta().getFieldNames(), new String[]{"adjustamt"});
        // Collapses the chain to one adjustamt total per material. A material reached through
        // several collection entries is summed across all of them.
        resultDsx = resultDsx.groupBy(new String[]{"material"}).sum("adjustamt");
        // Adds a zero actamt column so this side has both amount columns of the later union, with
        // actamt neutral in the final sum.
        resultDsx = resultDsx.addFields(new Field[]{new Field("actamt", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});
        diffInDsX = diffInDsX.addFields(new Field[]{new Field("actamt", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});
        // actamt is added as zero before the row mapper DiffResultCheckMapFunction runs, so the
        // column exists for the mapper and for the sum that follows.
        diffInDsX = diffInDsX.map(new DiffResultCheckMapFunction());
        diffInDsX = diffInDsX.groupBy(new String[]{"material"}).sum("actamt");
        diffInDsX = diffInDsX.addFields(new Field[]{new Field("adjustamt", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});
        resultDsx = DataSetXHelper.union(resultDsx, diffInDsX);
        // Summing both columns per material merges the two sides. For example, chain adjustamt 120
        // and mapped actamt 0 on one row, plus adjustamt 0 and actamt 100 on the other, become one
        // row 120 / 100.
        resultDsx = resultDsx.groupBy(new String[]{"material"}).sum("adjustamt").sum("actamt");
        // The output must be registered on the session before commit; its id is the handle used to
        // read the rows back once the job finishes.
        DataSetOutput result = new DataSetOutput(resultDsx.getRowMeta());
        resultDsx.output(result);
        try {
            // Runs the whole job with a two-hour wait. A failure or timeout is logged and
            // rethrown, so check never sees a partial result.
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e) {
            logger.error("差异分摊-入方差异比对：", e);
            throw e;
        }
        DataSet resultDs = session.readDataSet(result.getId());
        // Keeps materials whose totals differ at all; there is no tolerance. In the 120 / 100
        // example the row survives, while 100 / 100 is dropped.
        resultDs = resultDs.filter("adjustamt-actamt<>0");
        if (resultDs.isEmpty()) {
            return 0;
        }
        // Only emptiness matters here, so the data set is closed before anything is reported; no
        // row of it is written as a detail line.
        resultDs.close();
        String curItem = ResManager.loadKDString("检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("本期生成的下阶差异与下阶差异•本期投入存在差异", "DiffResultCheckAction_0", "macc-sca-algox");
        // The returned item id is not used because this check saves no sca_checkreportdetail
        // object. The task record entry is the only trace of the mismatch.
        getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        return 1;
    }

    /**
     * Per cost center and cost object, checks that the completed cost taken from its parts equals
     * the completed actual cost on sca_diffcalcresult, within 0.01. On failure it writes a task
     * record entry and up to 2001 detail lines.
     */
    private int diffFactDataCheck(DiffCheckArgs dataArgs, long start) {
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        qFilter.and("entryentity.datatype", "=", "1");
        // First part: calcresult entries with datatype "1", whose completed amount is pdcompanount
        // plus diff. diffcompamt is fixed at 0.0 so these rows only feed the left side of the
        // comparison.
        String resultFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.pdcompanount+entryentity.diff compamt,0.0 diffcompamt";
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", resultFields, qFilter.toArray(), null);

        QFilter absoubFilter = new QFilter("org", "=", dataArgs.getOrgId());
        absoubFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        absoubFilter.and("period", "=", dataArgs.getPeriodId());
        absoubFilter.and("unabsorbentry.mfgtype", "=", "5");
        // Second part: unabsorbed-cost entries with mfgtype "5", contributing mfgpddiffamt to
        // compamt under their mfg cost object's cost center.
        String absoubFields = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgpddiffamt compamt,0.0 diffcompamt";
        DataSet absoubDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", absoubFields, absoubFilter.toArray(), null);

        QFilter downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        downFilter.and("period", "=", dataArgs.getPeriodId());
        downFilter.and("entryentity2.type2", "=", "5");
        // Third part: the down-level difference of completion, actual upward amount minus standard
        // amount, on type2 "5" rows of sca_diffcalcresult.
        String downFields = "entryentity2.relacostobject2.costcenter costcenter,entryentity2.relacostobject2 costobject,entryentity2.compactcostupamt2-entryentity2.compamt2 as compamt";
        DataSet downDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", downFields, downFilter.toArray(), null);
        // This part is pre-summed per cost center and cost object and then reshaped, so its column
        // list matches the other three parts for the union.
        downDataSet = downDataSet.groupBy(new String[]{"costcenter", "costobject"}).sum("compamt").finish().select("costcenter,costobject,compamt,0.0 diffcompamt");

        QFilter compFilter = new QFilter("org", "=", dataArgs.getOrgId());
        compFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        compFilter.and("period", "=", dataArgs.getPeriodId());
        compFilter.and("entryentity1.type1", "=", "5");
        // Right side of the comparison: completed actual cost compactcostupamt1 of type1 "5" rows
        // goes into diffcompamt with compamt 0.0.
        String compFields = "entryentity1.relacostobject1.costcenter,entryentity1.relacostobject1 costobject,0.0 compamt,entryentity1.compactcostupamt1 as diffcompamt";
        DataSet compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", compFields, compFilter.toArray(), null);

        DataSet resultDs = resultDataSet.union(new DataSet[]{absoubDataSet, downDataSet, compDataSet});
        // Grouping the union yields one row per cost center and cost object. compamt is the sum of
        // the three parts and diffcompamt is the actual cost.
        DataSet compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject"}).sum("compamt").sum("diffcompamt").finish();
        // Turns a null sum into 0.0, so a cost object that appears on only one side is still
        // compared, with zero on the other side.
        compareDs = compareDs.select("costcenter,costobject,case when compamt is null then 0.0 else compamt end compamt,case when diffcompamt is null then 0.0 else diffcompamt end diffcompamt");
        // Absolute tolerance of 0.01. For example, compamt 100.005 against diffcompamt 100.00
        // differs by 0.005 and passes, while 100.02 against 100.00 differs by 0.02 and is
        // reported.
        compareDs = compareDs.filter("abs(compamt-diffcompamt)>0.01");
        if (compareDs.isEmpty()) {
            return 0;
        }
        String curItem = ResManager.loadKDString("检查本期完工实际成本“分项成本合计=综合成本合计”", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("本期完工实际成本“分项成本合计=综合成本合计” 存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
        // The task record entry is written before the detail object, and its id becomes the detail
        // object's id, which links the two.
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            // Stops once seq passes MAX_ERROR_SIZE, so any mismatches beyond the 2001st are left
            // out of the saved detail.
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows the part total first and the actual total second. Amounts are
            // trimmed by getBigDecimalStr, and tipSubStr cuts the text to 250 characters.
            newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("不满足本期完工实际成本“分项成本合计为【%1$s】=综合成本合计为【%2$s】”。", "CalcDataCheckAction_12", "macc-sca-mservice"), getBigDecimalStr(row.getBigDecimal("compamt")), getBigDecimalStr(row.getBigDecimal("diffcompamt"))))));
            newEntry.set("seq", seq++);
        }
        // All detail lines are saved in one call together with their parent object.
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * Checks the actual-cost balance "opening + input = completed + ending" on the entryentity1
     * rows of sca_diffcalcresult. It runs first as one grand total and, only if that is off, again
     * per cost center, cost object and subelement.
     */
    private int diffResultActCheck(DiffCheckArgs dataArgs, long start) {
        String sqlSelect = "entryentity1.subelement1 subelement,entryentity1.startactcostupamt1 as startamt,entryentity1.curractcostupamt1 as curramt,entryentity1.compactcostupamt1 as compamt,entryentity1.endactcostupamt1 as endamt";
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        qFilter.and("entryentity1.type1", "=", "5");
        DataSet currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);
        // groupBy(null) makes a single row of grand totals over all type1 "5" rows, a cheap test
        // that skips the detailed query when everything balances.
        DataSet compareDs = currDataSet.groupBy(null).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        // Null sums, for example when no rows matched, become 0.0 so the balance expression below
        // stays numeric.
        compareDs = compareDs.select("case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt,case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt");
        // Exact comparison with no tolerance. For example, 100 + 50 - 120 - 30 = 0 passes, while
        // an ending of 29 leaves 1 and sends the check to the detailed pass.
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("diffResultActCheck-nodiff");
            return 0;
        }
        logger.info("diffResultActCheck-hasdiff");
        // The total data set has answered its question and is closed before the detailed query
        // reuses the variable.
        compareDs.close();
        sqlSelect = "costcenter,costobject,entryentity1.subelement1 subelement,entryentity1.startactcostupamt1 as startamt,entryentity1.curractcostupamt1 as curramt,entryentity1.compactcostupamt1 as compamt,entryentity1.endactcostupamt1 as endamt";
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        // The detailed pass reads type1 "1" rows and groups them by cost center, cost object and
        // subelement. A mismatch can still vanish here, and the method then returns 0 without
        // writing anything.
        qFilter.and("entryentity1.type1", "=", "1");
        currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);
        compareDs = currDataSet.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt,case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt");
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }
        String curItem = ResManager.loadKDString("检查实际成本“期初在产品+本期投入=本期完工+期末在产品”", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+期末在产品”存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        // Adds subelementNo and subelementName for the message. The sort then uses the subelement
        // number rather than its internal id.
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The six placeholders are subelement number, subelement name, then opening, input,
            // completed and ending amounts, in the order of the balance formula.
            newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【实际成本】【%1$s/%2$s】不满足“期初在产品【%3$s】+本期投入【%4$s】=本期完工【%5$s】+期末在产品【%6$s】”。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")), getBigDecimalStr(row.getBigDecimal("curramt")), getBigDecimalStr(row.getBigDecimal("compamt")), getBigDecimalStr(row.getBigDecimal("endamt"))))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * Checks that each actual-cost stage on sca_diffcalcresult equals the sum of three sources:
     * the calculation result, unabsorbed cost and the down-level difference. It does this
     * separately for opening, input, completed and ending. A grand-total pass with a tolerance
     * decides whether the detailed pass runs, and each failing stage counts as one warning, so the
     * result is 0 to 4.
     */
    private int diffMergeDataCheck(DiffCheckArgs dataArgs, long startTime) {
        // 合并-期初在产品+本期投入=期末在产品+本期完工
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        // The total pass takes calcresult entries whose datatype is "99" or "98". The detailed
        // pass below reads datatype "1" instead.
        qFilter.and("entryentity.datatype", "in", new String[]{"99", "98"});
        String resultFields = "entryentity.pdstartamount startamt,entryentity.pdcurramount curramt,entryentity.pdcompanount+entryentity.diff compamt,entryentity.pdendamount endamt";
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", resultFields, qFilter.toArray(), null);

        //  合并结果-计算结果单
        resultDataSet = resultDataSet.groupBy(null).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        resultDataSet = resultDataSet.select("startamt,curramt,compamt,endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //  合并结果-未吸收费用差异
        QFilter absoubFilter = new QFilter("org", "=", dataArgs.getOrgId());
        absoubFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        absoubFilter.and("period", "=", dataArgs.getPeriodId());
        absoubFilter.and("unabsorbentry.mfgtype", "=", "5");
        String absoubFields = "unabsorbentry.mfgpdendamt endunjoinamt,unabsorbentry.mfgpddiffamt compunjoinamt,unabsorbentry.mfgpdcurramt currunjoinamt,unabsorbentry.mfgpdstartamt startunjoinamt";
        DataSet absoubDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", absoubFields, absoubFilter.toArray(), null);
        // Unabsorbed-cost totals for mfgtype "5", placed in the four *unjoinamt columns.
        absoubDataSet = absoubDataSet.groupBy(null).sum("startunjoinamt").sum("currunjoinamt").sum("compunjoinamt").sum("endunjoinamt").finish();
        absoubDataSet = absoubDataSet.select("0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,startunjoinamt,currunjoinamt,compunjoinamt,endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //  合并结果的所有维度-下阶差异
        QFilter downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        downFilter.and("period", "=", dataArgs.getPeriodId());
        // Requiring entryentity2.id > 0 keeps only rows that really have a down-level entry.
        downFilter.and("entryentity2.id", ">", 0L);
        downFilter.and("entryentity2.type2", "=", "5");
        String downFields = "entryentity2.startactcostupamt2-entryentity2.startamt2 as downstartamt,entryentity2.curractcostupamt2-entryentity2.curramt2 as downcurramt,entryentity2.compactcostupamt2-entryentity2.compamt2 as downcompamt,entryentity2.endactcostupamt2-entryentity2.endamt2 as downendamt";
        DataSet downDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", downFields, downFilter.toArray(), null);
        // Down-level difference per stage is the actual upward amount minus the standard amount;
        // the totals go into the four down*amt columns.
        downDataSet = downDataSet.groupBy(null).sum("downstartamt").sum("downcurramt").sum("downcompamt").sum("downendamt").finish();
        downDataSet = downDataSet.select("0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,downstartamt,downcurramt,downcompamt,downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //  合并结果的所有维度-实际成本
        QFilter compFilter = new QFilter("org", "=", dataArgs.getOrgId());
        compFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        compFilter.and("period", "=", dataArgs.getPeriodId());
        compFilter.and("entryentity1.type1", "=", "5");
        String compFields = "entryentity1.startactcostupamt1 as compstartamt,entryentity1.curractcostupamt1 as compcurramt,entryentity1.compactcostupamt1 as compcompamt,entryentity1.endactcostupamt1 as compendamt";
        DataSet compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", compFields, compFilter.toArray(), null);
        // The actual-cost stage totals are the right-hand side of every comparison and sit in the
        // four comp*amt columns.
        compDataSet = compDataSet.groupBy(null).sum("compstartamt").sum("compcurramt").sum("compcompamt").sum("compendamt").finish();
        compDataSet = compDataSet.select("0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,compstartamt,compcurramt,compcompamt,compendamt");

        DataSet resultDs = resultDataSet.union(new DataSet[]{absoubDataSet, downDataSet, compDataSet});
        // A single sum over the stacked rows merges the four one-row sources into one row of 16
        // totals.
        DataSet compareDs = resultDs.groupBy(null).sum("startamt").sum("curramt").sum("compamt").sum("endamt").sum("startunjoinamt").sum("currunjoinamt").sum("compunjoinamt").sum("endunjoinamt").sum("downstartamt").sum("downcurramt").sum("downcompamt").sum("downendamt").sum("compstartamt").sum("compcurramt").sum("compcompamt").sum("compendamt").finish();
        compareDs = compareDs.select("case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt,case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt,case when startunjoinamt is null then 0.0 else startunjoinamt end startunjoinamt,case when currunjoinamt is null then 0.0 else currunjoinamt end currunjoinamt,case when compunjoinamt is null then 0.0 else compunjoinamt end compunjoinamt,case when endunjoinamt is null then 0.0 else endunjoinamt end endunjoinamt,case when downstartamt is null then 0.0 else downstartamt end downstartamt,case when downcurramt is null then 0.0 else downcurramt end downcurramt,case when downcompamt is null then 0.0 else downcompamt end downcompamt,case when downendamt is null then 0.0 else downendamt end downendamt,case when compstartamt is null then 0.0 else compstartamt end compstartamt,case when compcurramt is null then 0.0 else compcurramt end compcurramt,case when compcompamt is null then 0.0 else compcompamt end compcompamt,case when compendamt is null then 0.0 else compendamt end compendamt");
        // Each residual is the sum of the three sources minus the actual cost for one stage. For
        // example, start = startamt + startunjoinamt + downstartamt - compstartamt.
        compareDs = compareDs.select("startamt+startunjoinamt+downstartamt-compstartamt start,curramt+currunjoinamt+downcurramt-compcurramt curr,compamt+compunjoinamt+downcompamt-compcompamt com,endamt+endunjoinamt+downendamt-compendamt end");
        // Any nonzero residual moves on to the tolerance test; all four at zero returns 0 at once.
        compareDs = compareDs.filter("start!=0 or curr!=0 or com!=0 or end!=0");
        if (compareDs.isEmpty()) {
            logger.info("diffMergeDataCheck-nodiff");
            return 0;
        }
        BigDecimal start = BigDecimal.ZERO;
        BigDecimal curr = BigDecimal.ZERO;
        BigDecimal com = BigDecimal.ZERO;
        BigDecimal end = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        // The grand total has a single row, so after this loop the four residuals and their
        // balance sum hold that row's values.
        for (Row row : compareDs) {
            start = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("start"));
            curr = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("curr"));
            com = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("com"));
            end = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("end"));
            sum = start.add(curr).subtract(com).subtract(end);
        }
        BigDecimal diff = new BigDecimal("1.0");
        // Small residuals that cancel out are accepted. For example, start 0.5, curr 0.3, com 0.8
        // and end 0 give sum 0 with every residual at most 1.0, so this returns 0. With start 1.5,
        // curr 0, com 1.5 and end 0 the sum is still 0, but 1.5 > 1.0, so the detailed pass runs.
        if (sum.compareTo(BigDecimal.ZERO) == 0 && start.abs().compareTo(diff) <= 0 && curr.abs().compareTo(diff) <= 0 && com.abs().compareTo(diff) <= 0 && end.abs().compareTo(diff) <= 0) {
            logger.info("diffMergeDataCheck-nodiff,start={},curr={},com={},end={}", start, curr, com, end);
            return 0;
        }
        logger.info("diffMergeDataCheck-hasdiff,start={},curr={},com={},end={}", start, curr, com, end);

        // 细化-成本中心、成本对象、要素
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        qFilter.and("entryentity.datatype", "=", "1");
        resultFields = "costcenter,entryentity.obj costobject,entryentity.subelement subelement,entryentity.pdstartamount startamt,entryentity.pdcurramount curramt,entryentity.pdcompanount+entryentity.diff compamt,entryentity.pdendamount endamt";
        resultDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", resultFields, qFilter.toArray(), null);
        resultDataSet = resultDataSet.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        resultDataSet = resultDataSet.select("costcenter,costobject,subelement,startamt,curramt,compamt,endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        absoubFilter = new QFilter("org", "=", dataArgs.getOrgId());
        absoubFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        absoubFilter.and("period", "=", dataArgs.getPeriodId());
        // The unabsorbed side of the detailed pass needs a positive subelement, mfgtype "1" and an
        // mfgprotype other than "B". It therefore does not use the rows summed by the total pass.
        absoubFilter.and("unabsorbentry.mfgsubelement", ">", 0L);
        absoubFilter.and("unabsorbentry.mfgtype", "=", "1");
        absoubFilter.and("unabsorbentry.mfgprotype", "!=", "B");
        absoubFields = "costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement subelement,unabsorbentry.mfgpdendamt endunjoinamt,unabsorbentry.mfgpddiffamt compunjoinamt,unabsorbentry.mfgpdcurramt currunjoinamt,unabsorbentry.mfgpdstartamt startunjoinamt";
        absoubDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", absoubFields, absoubFilter.toArray(), null);
        absoubDataSet = absoubDataSet.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("startunjoinamt").sum("currunjoinamt").sum("compunjoinamt").sum("endunjoinamt").finish();
        absoubDataSet = absoubDataSet.select("costcenter,costobject,subelement,0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,startunjoinamt,currunjoinamt,compunjoinamt,endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        downFilter.and("period", "=", dataArgs.getPeriodId());
        downFilter.and("entryentity2.id", ">", 0L);
        downFilter.and("entryentity2.type2", "=", "5");
        // The down-level side keeps type2 "5" as in the total pass, now keyed by related cost
        // object and subelement.
        downFields = "costcenter,entryentity2.relacostobject2 costobject,entryentity2.subelement2 subelement,entryentity2.startactcostupamt2-entryentity2.startamt2 as downstartamt,entryentity2.curractcostupamt2-entryentity2.curramt2 as downcurramt,entryentity2.compactcostupamt2-entryentity2.compamt2 as downcompamt,entryentity2.endactcostupamt2-entryentity2.endamt2 as downendamt";
        downDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", downFields, downFilter.toArray(), null);
        downDataSet = downDataSet.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("downstartamt").sum("downcurramt").sum("downcompamt").sum("downendamt").finish();
        downDataSet = downDataSet.select("costcenter,costobject,subelement,0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,downstartamt,downcurramt,downcompamt,downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //  细化结果的所有维度-实际成本
        compFilter = new QFilter("org", "=", dataArgs.getOrgId());
        compFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        compFilter.and("period", "=", dataArgs.getPeriodId());
        compFilter.and("entryentity1.type1", "=", "1");
        // The actual-cost side of the detailed pass reads type1 "1" rows keyed by related cost
        // object and subelement.
        compFields = "costcenter,entryentity1.relacostobject1 costobject,entryentity1.subelement1 subelement,entryentity1.startactcostupamt1 as compstartamt,entryentity1.curractcostupamt1 as compcurramt,entryentity1.compactcostupamt1 as compcompamt,entryentity1.endactcostupamt1 as compendamt";
        compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", compFields, compFilter.toArray(), null);
        compDataSet = compDataSet.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("compstartamt").sum("compcurramt").sum("compcompamt").sum("compendamt").finish();
        compDataSet = compDataSet.select("costcenter,costobject,subelement,0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,compstartamt,compcurramt,compcompamt,compendamt");

        resultDs = resultDataSet.union(new DataSet[]{absoubDataSet, downDataSet, compDataSet});
        // After the union, each dimension key has one row with all 16 totals. A key present in
        // only one source shows nulls in the others, which the next select turns into 0.0.
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("startamt").sum("curramt").sum("compamt").sum("endamt").sum("startunjoinamt").sum("currunjoinamt").sum("compunjoinamt").sum("endunjoinamt").sum("downstartamt").sum("downcurramt").sum("downcompamt").sum("downendamt").sum("compstartamt").sum("compcurramt").sum("compcompamt").sum("compendamt").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt,case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt,case when startunjoinamt is null then 0.0 else startunjoinamt end startunjoinamt,case when currunjoinamt is null then 0.0 else currunjoinamt end currunjoinamt,case when compunjoinamt is null then 0.0 else compunjoinamt end compunjoinamt,case when endunjoinamt is null then 0.0 else endunjoinamt end endunjoinamt,case when downstartamt is null then 0.0 else downstartamt end downstartamt,case when downcurramt is null then 0.0 else downcurramt end downcurramt,case when downcompamt is null then 0.0 else downcompamt end downcompamt,case when downendamt is null then 0.0 else downendamt end downendamt,case when compstartamt is null then 0.0 else compstartamt end compstartamt,case when compcurramt is null then 0.0 else compcurramt end compcurramt,case when compcompamt is null then 0.0 else compcompamt end compcompamt,case when compendamt is null then 0.0 else compendamt end compendamt");
        // 期初
        DataSet startCompDs = compareDs.copy().filter("startamt+startunjoinamt+downstartamt-compstartamt!=0");
        // 本期投入
        DataSet currCompDs = compareDs.copy().filter("curramt+currunjoinamt+downcurramt-compcurramt!=0");
        // 本期完工
        DataSet compCompDs = compareDs.copy().filter("compamt+compunjoinamt+downcompamt-compcompamt!=0");
        // 期末
        DataSet endCompDs = compareDs.filter("endamt+endunjoinamt+downendamt-compendamt!=0");

        // 期初
        int warnSize = 0;
        // The stage filters above run on their own copies of compareDs, and the ending filter
        // takes compareDs itself, so the copies must be made before it. Each stage that has at
        // least one mismatch writes its own task record entry and detail object and adds one to
        // warnSize. The detailed pass has no tolerance.
        if (!startCompDs.isEmpty()) {
            warnSize++;
            String curItem = ResManager.loadKDString("检查“期初在产品=计算结果单•期初在产品+未吸收费用差异•期初在产品+下阶差异•期初在产品”", "CalcDataCheckAction_0", "macc-sca-mservice");
            String detail = ResManager.loadKDString("“期初在产品=计算结果单•期初在产品+未吸收费用差异•期初在产品+下阶差异•期初在产品”存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
            long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), startTime);
            startCompDs = relaSubElementData(startCompDs);
            startCompDs = startCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq = 0;
            for (Row row : startCompDs) {
                if (seq > MAX_ERROR_SIZE) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("costobject", row.getLong("costobject"));
                // The message puts the actual amount first, then the calculation result,
                // unabsorbed and down-level amounts, matching the order of the sum it claims.
                newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【实际成本】【%1$s/%2$s】不满足“期初在产品【%3$s】=计算结果单•期初在产品【%4$s】+未吸收费用差异•期初在产品【%5$s】+下阶差异•期初在产品【%6$s】”。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("compstartamt")), getBigDecimalStr(row.getBigDecimal("startamt")), getBigDecimalStr(row.getBigDecimal("startunjoinamt")), getBigDecimalStr(row.getBigDecimal("downstartamt"))))));
                newEntry.set("seq", seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
        // 本期投入
        if (!currCompDs.isEmpty()) {
            warnSize++;
            String curItem = ResManager.loadKDString("检查“本期投入=计算结果单•本期投入+未吸收费用差异•本期投入+下阶差异•本期投入”", "CalcDataCheckAction_0", "macc-sca-mservice");
            String detail = ResManager.loadKDString("“本期投入=计算结果单•本期投入+未吸收费用差异•本期投入+下阶差异•本期投入”存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
            long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), startTime);
            currCompDs = relaSubElementData(currCompDs);
            currCompDs = currCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq = 0;
            for (Row row : currCompDs) {
                // The input stage allows seq up to 10000, so up to 10001 lines, while opening and
                // completed stop after 2001.
                if (seq > MAX_ERROR_SIZE * 5) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("costobject", row.getLong("costobject"));
                newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【实际成本】【%1$s/%2$s】不满足“本期投入【%3$s】=计算结果单•本期投入【%4$s】+未吸收费用差异•本期投入【%5$s】+下阶差异•本期投入【%6$s】”。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("compcurramt")), getBigDecimalStr(row.getBigDecimal("curramt")), getBigDecimalStr(row.getBigDecimal("currunjoinamt")), getBigDecimalStr(row.getBigDecimal("downcurramt"))))));
                newEntry.set("seq", seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
        // 本期完工
        if (!compCompDs.isEmpty()) {
            warnSize++;
            String curItem = ResManager.loadKDString("检查“本期完工=计算结果单•本期完工+计算结果单•完工结算差异+未吸收费用差异•本期完工+下阶差异•本期差异转出”", "CalcDataCheckAction_0", "macc-sca-mservice");
            String detail = ResManager.loadKDString("“本期完工=计算结果单•本期完工+计算结果单•完工结算差异+未吸收费用差异•本期完工+下阶差异•本期差异转出”存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
            long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), startTime);
            compCompDs = relaSubElementData(compCompDs);
            compCompDs = compCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq = 0;
            for (Row row : compCompDs) {
                if (seq > MAX_ERROR_SIZE) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("costobject", row.getLong("costobject"));
                // For the completed stage, the calculation-result amount already includes the diff
                // field added in the query, so the message shows one combined figure for both.
                newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【实际成本】【%1$s/%2$s】不满足“本期完工【%3$s】=计算结果单•本期完工和完工结算差异【%4$s】+未吸收费用差异•本期完工【%5$s】+下阶差异•本期差异转出【%6$s】”。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("compcompamt")), getBigDecimalStr(row.getBigDecimal("compamt")), getBigDecimalStr(row.getBigDecimal("compunjoinamt")), getBigDecimalStr(row.getBigDecimal("downcompamt"))))));
                newEntry.set("seq", seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
        // 期末
        if (!endCompDs.isEmpty()) {
            warnSize++;
            String curItem = ResManager.loadKDString("检查“期末在产品=计算结果单•期末在产品+未吸收费用差异•期末在产品+下阶差异•期末在产品”", "CalcDataCheckAction_0", "macc-sca-mservice");
            String detail = ResManager.loadKDString("“期末在产品=计算结果单•期末在产品+未吸收费用差异•期末在产品+下阶差异•期末在产品”存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
            long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), startTime);
            endCompDs = relaSubElementData(endCompDs);
            endCompDs = endCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq = 0;
            for (Row row : endCompDs) {
                // The ending stage uses the same larger cap as the input stage.
                if (seq > MAX_ERROR_SIZE * 5) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("costobject", row.getLong("costobject"));
                newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【实际成本】【%1$s/%2$s】不满足“期末在产品【%3$s】=计算结果单•期末在产品【%4$s】+未吸收费用差异•期末在产品【%5$s】+下阶差异•期末在产品【%6$s】”。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("compendamt")), getBigDecimalStr(row.getBigDecimal("endamt")), getBigDecimalStr(row.getBigDecimal("endunjoinamt")), getBigDecimalStr(row.getBigDecimal("downendamt"))))));
                newEntry.set("seq", seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
            // Both returns give the same count; the method reports how many of the four stages
            // failed.
            return warnSize;
        }
        return warnSize;
    }

    /**
     * Checks that this period's opening actual cost equals the previous period's ending actual
     * cost. It uses a grand total first and a per cost center, cost object and subelement
     * comparison only if the totals differ.
     */
    private int diffPrePeriodAndCurPeriodCheck(DiffCheckArgs dataArgs, long start) {
        // 本期期初在产品
        String sqlSelect = "0.0 as endamt,entryentity1.startactcostupamt1 startamt";
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("entryentity1.type1", "=", "5");
        // The shared filter on org, account and type1 is ANDed with a period filter and an
        // amount-not-zero filter. Zero amounts are therefore dropped from both periods, which does
        // not change any sum.
        DataSet currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPeriodId()), new QFilter("entryentity1.startactcostupamt1", "!=", BigDecimal.ZERO)}, null);
        // 上期期末在产品
        sqlSelect = "entryentity1.endactcostupamt1 as endamt,0.0 startamt";
        // The previous period is read from the same bill type through getPrePeriodId. Its ending
        // amount fills endamt, with startamt fixed at 0.0 so the union lines up.
        DataSet preDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPrePeriodId()), new QFilter("entryentity1.endactcostupamt1", "!=", BigDecimal.ZERO)}, null);
        DataSet resultDs = currDataSet.union(preDataSet);
        DataSet compareDs = resultDs.groupBy(null).sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        // Exact match required. For example, an opening of 500 against a previous ending of 500
        // passes, while 500 against 499.99 is reported.
        compareDs = compareDs.filter("startamt-endamt!=0");
        // 所有维度一致：不继续细化结果
        if (compareDs.isEmpty()) {
            logger.info("diffPrePeriodAndCurPeriodCheck-nodiff");
            return 0;
        }
        logger.info("diffPrePeriodAndCurPeriodCheck-hasdiff");
        compareDs.close();
        sqlSelect = "costcenter,costobject,entryentity1.subelement1 as subelement,0.0 as endamt,entryentity1.startactcostupamt1 startamt";
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        // The detailed pass rebuilds the shared filter with type1 "1", while the total pass used
        // "5".
        qFilter.and("entryentity1.type1", "=", "1");
        currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPeriodId()), new QFilter("entryentity1.startactcostupamt1", "!=", BigDecimal.ZERO)}, null);
        sqlSelect = "costcenter,costobject,entryentity1.subelement1 as subelement,entryentity1.endactcostupamt1 as endamt,0.0 startamt";
        preDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPrePeriodId()), new QFilter("entryentity1.endactcostupamt1", "!=", BigDecimal.ZERO)}, null);
        resultDs = currDataSet.union(preDataSet);
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        compareDs = compareDs.filter("startamt-endamt!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }
        String curItem = ResManager.loadKDString("检查期初成本与上期期末是否一致", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("期初成本与上期期末存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
        // One task record entry and one detail object are written for the whole check, with a line
        // for each mismatching key.
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // Placeholders: subelement number and name, this period's opening, then the previous
            // period's ending.
            newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【实际成本】【%1$s/%2$s】期初在产品为【%3$s】，上期期末在产品为【%4$s】存在差异。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")), getBigDecimalStr(row.getBigDecimal("endamt"))))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * Checks the down-level difference balance "opening + input = transferred out + ending". Each
     * stage amount is actual upward cost minus standard amount on entryentity2 of
     * sca_diffcalcresult. It uses a total pass and then a detailed pass.
     */
    private int downDiffCalcCheck(DiffCheckArgs dataArgs, long start) {
        String sqlSelect = "entryentity2.startactcostupamt2-entryentity2.startamt2 as startamt,entryentity2.curractcostupamt2-entryentity2.curramt2 as curramt,entryentity2.compactcostupamt2-entryentity2.compamt2 as compamt,entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt";
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        qFilter.and("entryentity2.type2", "=", "5");
        DataSet currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);
        DataSet compareDs = currDataSet.groupBy(null).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs = compareDs.select("case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt,case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt");
        // Exact balance. For example, opening 10 + input 5 - out 12 - ending 3 = 0 passes, while
        // ending 2 leaves 1.
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("downDiffCalcCheck-nodiff");
            return 0;
        }
        logger.info("downDiffCalcCheck-hasdiff");
        compareDs.close();
        sqlSelect = "costcenter,costobject,entryentity2.subelement2 as subelement,entryentity2.startactcostupamt2-entryentity2.startamt2 as startamt,entryentity2.curractcostupamt2-entryentity2.curramt2 as curramt,entryentity2.compactcostupamt2-entryentity2.compamt2 as compamt,entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt";
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("period", "=", dataArgs.getPeriodId());
        // The detailed pass uses type2 "1" rows grouped by cost center, cost object and
        // subelement; the total pass used type2 "5".
        qFilter.and("entryentity2.type2", "=", "1");
        currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);
        compareDs = currDataSet.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt,case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt");
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }
        String curItem = ResManager.loadKDString("检查下阶差异“期初在产品+本期投入=本期差异转出+期末在产品”", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("“期初在产品+本期投入=本期差异转出+期末在产品”存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // Unlike the actual-cost checks, the message is labelled as a total-difference figure,
            // with the four down-level stage amounts in formula order.
            newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【差异总额】【%1$s/%2$s】不满足“期初在产品【%3$s】+本期投入【%4$s】=本期差异转出【%5$s】+期末在产品【%6$s】”。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")), getBigDecimalStr(row.getBigDecimal("curramt")), getBigDecimalStr(row.getBigDecimal("compamt")), getBigDecimalStr(row.getBigDecimal("endamt"))))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * Checks that the down-level difference ending amount equals the entry amounts on completed
     * purchase-difference allocation bills of biztype "01". Totals are compared first, then each
     * cost center, cost object and subelement.
     */
    private int downDiffAllocInCheck(DiffCheckArgs dataArgs, long start) {
        String selectFields = "entryentity.amount allocAmount,0.0 as calcAmount";
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("biztype", "=", "01"));
        // Allocation bills must have billstatus "C" and belong to this org, account and period;
        // their entry amounts fill allocAmount.
        DataSet matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");
        String reaultSelectFields = "0.0 allocAmount,entryentity2.endactcostupamt2-entryentity2.endamt2 calcAmount";
        QFilter resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        resultFilter.and("period", "=", dataArgs.getPeriodId());
        resultFilter.and("entryentity2.type2", "=", "5");
        // Rows whose ending difference is zero are filtered out before the union. They add nothing
        // to a sum, so the totals are unchanged.
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "").filter("calcAmount!=0");
        DataSet resultDs = matDs.union(calcResultDs);
        DataSet compareDs = resultDs.groupBy(null).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        // Exact match between the allocated and the calculated totals; a null total counts as zero
        // after the select above.
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("downDiffAllocInCheck-nodiff");
            return 0;
        }
        logger.info("downDiffAllocInCheck-hasdiff");
        compareDs.close();
        // Detailed allocation side: the cost object comes from becostobject and the cost center
        // from the bill header, so they group against the calculation result's relacostobject2 and
        // its cost center.
        selectFields = "costcenter,becostobject costobject,entryentity.subelement subelement,entryentity.amount allocAmount,0.0 as calcAmount";
        filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("biztype", "=", "01"));
        matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");
        // The calculation result now reads type2 "1" rows, naming cost center and cost object
        // through relacostobject2 so the keys match the allocation side.
        reaultSelectFields = "entryentity2.relacostobject2.costcenter costcenter,entryentity2.relacostobject2 costobject,entryentity2.subelement2 subelement,0.0 allocAmount,entryentity2.endactcostupamt2-entryentity2.endamt2 calcAmount";
        resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        resultFilter.and("period", "=", dataArgs.getPeriodId());
        resultFilter.and("entryentity2.type2", "=", "1");
        calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "").filter("calcAmount!=0");
        resultDs = matDs.union(calcResultDs);
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }
        String curItem = ResManager.loadKDString("检查下阶差异•期末在产品与差异分配单（在制）金额是否一致", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("“下阶差异•期末在产品与差异分配单（在制）金额存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows the calculation-result amount first and the allocation amount
            // second.
            newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【差异总额】【%1$s/%2$s】下阶差异•期末在产品为【%3$s】，差异分配单（在制）为【%4$s】，存在差异。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("calcAmount")), getBigDecimalStr(row.getBigDecimal("allocAmount"))))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * The same comparison as downDiffAllocInCheck, for completed allocation bills of biztype "00"
     * against the down-level amount transferred out at completion.
     */
    private int downDiffAllocFactCheck(DiffCheckArgs dataArgs, long start) {
        // The total pass sums the header difftotal of each bill, while the detailed pass below
        // sums entry amounts, so the two passes read different fields of the same bills.
        String selectFields = "difftotal allocAmount,0.0 as calcAmount";
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("biztype", "=", "00"));
        DataSet matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");
        String reaultSelectFields = "0.0 allocAmount,entryentity2.compactcostupamt2-entryentity2.compamt2 calcAmount";
        QFilter resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        resultFilter.and("period", "=", dataArgs.getPeriodId());
        resultFilter.and("entryentity2.type2", "=", "5");
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "").filter("calcAmount!=0");
        DataSet resultDs = matDs.union(calcResultDs);
        DataSet compareDs = resultDs.groupBy(null).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("downDiffAllocFactCheck-nodiff");
            return 0;
        }
        logger.info("downDiffAllocFactCheck-hasdiff");
        compareDs.close();
        // Detailed allocation side, keyed by header cost center, becostobject and entry
        // subelement.
        selectFields = "costcenter,becostobject costobject,entryentity.subelement subelement,entryentity.amount allocAmount,0.0 as calcAmount";
        filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("biztype", "=", "00"));
        matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");
        // The completion transfer-out is compactcostupamt2 minus compamt2, with zero rows dropped
        // by the filter after the query.
        reaultSelectFields = "entryentity2.relacostobject2.costcenter costcenter,entryentity2.relacostobject2 costobject,entryentity2.subelement2 subelement,0.0 allocAmount,entryentity2.compactcostupamt2-entryentity2.compamt2 calcAmount";
        resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        resultFilter.and("period", "=", dataArgs.getPeriodId());
        resultFilter.and("entryentity2.type2", "=", "1");
        calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "").filter("calcAmount!=0");
        resultDs = matDs.union(calcResultDs);
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }
        // Failure writes one task record entry and one detail object; each mismatching key becomes
        // a line, up to the cap.
        String curItem = ResManager.loadKDString("检查下阶差异•本期差异转出与差异分配单（完工）金额是否一致", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("下阶差异•本期差异转出与差异分配单（完工）金额存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【差异总额】【%1$s/%2$s】下阶差异•本期差异转出为【%3$s】，差异分配单（完工）为【%4$s】，存在差异。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("calcAmount")), getBigDecimalStr(row.getBigDecimal("allocAmount"))))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * Checks that this period's opening down-level difference equals the previous period's ending
     * down-level difference. Each is actual upward amount minus standard amount on entryentity2,
     * with a total pass and then a detailed pass.
     */
    private int downDiffprePeriodAndCurPeriodCheck(DiffCheckArgs dataArgs, long start) {
        String sqlSelect = "0.0 as endamt,entryentity2.startactcostupamt2-entryentity2.startamt2 startamt";
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        qFilter.and("entryentity2.type2", "=", "5");
        // Unlike diffPrePeriodAndCurPeriodCheck, there is no nonzero filter here, so zero rows are
        // read but add nothing to the sums.
        DataSet currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPeriodId())}, null);
        sqlSelect = "entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt,0.0 startamt";
        DataSet preDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPrePeriodId())}, null);
        DataSet resultDs = currDataSet.union(preDataSet);
        // groupBy() with no keys yields one total row, the same shape as groupBy(null) in the
        // other checks.
        DataSet compareDs = resultDs.groupBy().sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        compareDs = compareDs.filter("startamt-endamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("downDiffprePeriodAndCurPeriodCheck-nodiff");
            return 0;
        }
        logger.info("downDiffprePeriodAndCurPeriodCheck-hasdiff");
        compareDs.close();
        sqlSelect = "costcenter,costobject,entryentity2.subelement2 as subelement,0.0 as endamt,entryentity2.startactcostupamt2-entryentity2.startamt2 startamt";
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and("costaccount", "=", dataArgs.getCostaccountId());
        // The detailed pass uses type2 "1" rows of both periods, keyed by cost center, cost object
        // and subelement.
        qFilter.and("entryentity2.type2", "=", "1");
        currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPeriodId())}, null);
        sqlSelect = "costcenter,costobject,entryentity2.subelement2 as subelement,entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt,0.0 startamt";
        preDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter, new QFilter("period", "=", dataArgs.getPrePeriodId())}, null);
        resultDs = currDataSet.union(preDataSet);
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject", "subelement"}).sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        compareDs = compareDs.filter("startamt-endamt!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }
        String curItem = ResManager.loadKDString("检查期初下阶差异金额与上期期末是否一致", "CalcDataCheckAction_0", "macc-sca-mservice");
        String detail = ResManager.loadKDString("期初下阶差异金额，与上期期末存在差异", "CalcDataCheckAction_1", "macc-sca-mservice");
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The placeholders give this period's opening difference before the previous period's
            // ending difference.
            newEntry.set("checkdetail", tipSubStr((String.format(ResManager.loadKDString("【%1$s/%2$s】期初下阶差异为【%3$s】，上期期末下阶差异为【%4$s】存在差异。", "CalcDataCheckAction_12", "macc-sca-mservice"), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")), getBigDecimalStr(row.getBigDecimal("endamt"))))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * Formats an amount for the messages: null shows as "0", trailing zeros are dropped, and the
     * plain form avoids exponents. For example, 12.500 gives "12.5" and 1000.00 gives "1000".
     */
    private String getBigDecimalStr(BigDecimal val) {
        if (val == null) {
            return "0";
        }
        return val.stripTrailingZeros().toPlainString();
    }

    /**
     * Appends one entry to the sca_taskrecord named by taskrecordId and returns the new id.
     * Callers reuse that id as the id of their sca_checkreportdetail object, which ties the entry
     * to its detail lines. The record must exist in the cache lookup, or reading its entries
     * fails.
     */
    private long getItemId(String curItem, String detail, long taskrecordId, long start) {
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskrecordId, "sca_taskrecord");
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        long itemId = DB.genGlobalLongId();
        // The next sequence number is the current entry count plus one, taken from the cached
        // record. Entries saved in between by this method are added through TaskRecordEntryRow
        // rather than that record.
        int seq = entrys.size() + 1;
        TaskRecordEntryRow recordRow = new TaskRecordEntryRow();
        recordRow.setEntryId(itemId);
        recordRow.setId(taskrecordId);
        recordRow.setSeq(seq);
        // The detail config points at the same id as the entry, so opening the entry's detail
        // leads to the sca_checkreportdetail object saved under that id.
        recordRow.setDetailConfig(itemId);
        recordRow.setSubName(curItem);
        // The entry is saved with status "7". It is stored, not computed, and every failing check
        // uses the same value.
        recordRow.setSubStatus("7");
        recordRow.setSubStartIime(new Date());
        recordRow.setDetail(ResManager.loadKDString("详情", "DiffResultCheckAction_1", "macc-sca-algox"));
        // An empty detail text leaves the sub-parameter unset rather than storing an empty value.
        if (!StringUtils.isEmpty(detail)) {
            recordRow.setSubParam(detail);
        }
        // The elapsed time runs from the check's start up to the point of failure, so it includes
        // all querying done by that check.
        recordRow.setSubTime(System.currentTimeMillis() - start);
        // The row is saved through the ORM entity type of TaskRecordEntryRow rather than as a
        // DynamicObject.
        SaveServiceHelper.save(OrmUtils.getDataEntityType(TaskRecordEntryRow.class), new Object[]{recordRow});
        return itemId;
    }

    /**
     * Builds the unsaved report detail object for a failing check, stamped with the ids from
     * DiffCheckArgs and the current server time. Callers add entry lines to it and save it.
     */
    private DynamicObject createCheckDetailDyn(long itemId, String curItem, DiffCheckArgs dataArgs) {
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
        // Setting id explicitly to the task record entry's id is what links the saved detail to
        // that entry.
        checkDetail.set("id", itemId);
        checkDetail.set("org", dataArgs.getOrgId());
        checkDetail.set("costaccount", dataArgs.getCostaccountId());
        checkDetail.set("period", dataArgs.getPeriodId());
        checkDetail.set("currency", dataArgs.getCurrencyId());
        checkDetail.set("item", curItem);
        checkDetail.set("calcdate", TimeServiceHelper.now());
        return checkDetail;
    }

    /**
     * Cuts a message to its first 250 characters. Longer text, such as a long subelement name, is
     * truncated silently, and StringUtils.substring returns null for null input.
     */
    private String tipSubStr(String tip) {
        return StringUtils.substring(tip, 0, 250);
    }

    /**
     * Left-joins subelement number and name onto ds by its subelement id. Rows without a matching
     * subelement keep their amounts, with empty number and name.
     */
    private DataSet relaSubElementData(DataSet ds) {
        // A null filter loads every cad_subelement row, whatever the org, on each call.
        DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_subelement", "id, number subelementNo,name subelementName", null, "");
        // The select keeps all of ds's columns and adds only number and name, so callers can still
        // read their amount columns by the same names.
        return ds.leftJoin(subElementDs).on("subelement", "id").select(ds.getRowMeta().getFieldNames(), new String[]{"subelementNo", "subelementName"}).finish();
    }


    /**
     * Per material master, compares the amounts of three difference documents with the
     * standard-cost adjustment amounts for the period. Any material that differs makes the check
     * fail, and it writes only a task record entry.
     */
    private int diffReportCheck(DiffCheckArgs dataArgs, long start) {
        //差异分摊
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostaccountId());
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and("biztype", "=", "00");
        // Allocation bills of biztype "00", with no status filter, keyed by the master id of the
        // material behind becostobject.
        DataSet downDs = QueryServiceHelper.queryDataSet("diffalloc", "sca_purchdiffalloc", "becostobject.material.masterid material,entryentity.amount allamt,0.0 adjustamt", filter.toArray(), null);
//完工差异
        QFilter fifilter = new QFilter("org", "=", dataArgs.getOrgId());
        fifilter.and("costaccount", "=", dataArgs.getCostaccountId());
        fifilter.and("period", "=", dataArgs.getPeriodId());
        // Completion difference bills of the same org, account and period, keyed by their cost
        // object's material master.
        DataSet finishDs = QueryServiceHelper.queryDataSet("finish", "sca_finishdiffbill", "costobject.material.masterid material,entryentity.amount allamt,0.0 adjustamt", fifilter.toArray(), null);
//未吸收差异
        QFilter abfilter = new QFilter("org", "=", dataArgs.getOrgId());
        abfilter.and("costaccount", "=", dataArgs.getCostaccountId());
        abfilter.and("period", "=", dataArgs.getPeriodId());
        // Unabsorbed difference bills, keyed the same way; all three sources fill allamt and leave
        // adjustamt at 0.0.
        DataSet absoubDs = QueryServiceHelper.queryDataSet("unabsorb", "sca_unabsorbdiff", "costobject.material.masterid material,entryentity.amount allamt,0.0 adjustamt", abfilter.toArray(), null);
//汇总调整差异
        QFilter adjustfilter = new QFilter("calorg", "=", dataArgs.getOrgId());
        adjustfilter.and("costaccount", "=", dataArgs.getCostaccountId());
        adjustfilter.and("bookdate", ">=", dataArgs.getStartDate());
        adjustfilter.and("bookdate", "<=", dataArgs.getEndDate());
        adjustfilter.and("biztype", "=", "A");
        adjustfilter.and("srcsys", "=", "B");
        adjustfilter.and("createtype", "=", "W");
        // Standard-cost difference bill entries within the period's book dates with biztype "A",
        // srcsys "B" and createtype "W". They fill adjustamt against the same material master key.
        DataSet adjustDs = QueryServiceHelper.queryDataSet("adjuest", "cal_stdcostdiffbill", "entryentity.material.masterid material,0.0 allamt,entryentity.adjustamt adjustamt", adjustfilter.toArray(), null);
        DataSet resultDs = downDs.union(new DataSet[]{finishDs, absoubDs, adjustDs});
        DataSet ds = resultDs.groupBy(new String[]{"material"}).sum("allamt").sum("adjustamt").finish();
        // Exact comparison per material. For example, allocations of 300 against adjustments of
        // 300 pass, while 300 against 290 fails the check.
        ds = ds.filter("allamt-adjustamt!=0");
        if (!ds.isEmpty()) {
            ds.close();
            // The item title comes from DiffReportItemEnum rather than from a resource string, and
            // the detail text tells the user to open the difference-allocation report.
            String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CHECKCALCRESULT.getValue());
            String detail = ResManager.loadKDString("差异分摊对数报表，存在异常数据，请联查差异分摊对数报表。", "DiffResultCheckAction_0", "macc-sca-algox");
            getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
            return 1;
        }
        // Reached only when every material's totals match, or when no material appears in any
        // source.
        return 0;
    }
}
