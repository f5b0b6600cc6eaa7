/*
 * Runs a set of consistency checks after a cost calculation and records each check that finds
 * differences as a check detail. doExecute runs the checks in a fixed order, and the last four run
 * only for period-end calculation tasks. Each check unions rows from a source bill with rows from
 * the calculation result, using zero placeholder columns so the grouped sums keep each side apart.
 * It compares totals per cost object first and re-queries only the differing cost objects at cost
 * center, cost object and subelement detail. Each check that reports differences creates one task
 * record detail and saves one sca_checkdetail object, which share the same id.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @Description: 成本计算后检查动作
 **/
public class CalcDataCheckAction extends AbstractCalcAction {

    /**
     * Receives the elapsed time of each check and the nodiff or hasdiff marker that each check
     * logs after its first, per cost object comparison.
     */
    private static final Log logger = LogFactory.getLog(CalcDataCheckAction.class);
    /**
     * 每个检查项输出的明细行数上限
     */
    private static final int MAX_ERROR_SIZE = 2000;

    /**
     * Key of the background parameter read in doExecute with a default of "1"; only the exact
     * value "0" turns the checks off, so any other value, or no stored value, leaves them on.
     */
    private static final String CALC_DATA_CHECK_KEY = "ScaCalcDataCheck";

    /**
     * 数据检查
     */
    @Override
    protected void doExecute() {
        // Returns before any task record is created, so a run with isCalc false leaves no trace of
        // the checks except this log line.
        if (!getContext().getInputArgs().isCalc()) {
            logger.info("分批计算：退出，isCalc = false");
            return;
        }

        //“0”表示 不进行计算后检查，其他表示检查
        String checkFlag = CadBgParamUtils.getCadBgParamForString(CalcDataCheckAction.CALC_DATA_CHECK_KEY, "1");
        // Compared against the literal "0", which also works when the stored parameter is null,
        // because the literal is the receiver.
        if ("0".equals(checkFlag)) {
            logger.info("成本计算后检查，不检查数据");
            return;
        }

        // 创建计算后检查的检查记录
        final String curItem = ResManager.loadKDString("计算后数据检查", "CalcDataCheckAction_0", "macc-sca-mservice");
        // This summary record detail is created before any check runs, so its id is there to be
        // closed in both the success path and the exception path below.
        long itemId = getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);

        // 主联产关联的副产品的成本对象
        final Set<Long> calcMainJoinSideCostObjectSet = ScaCalcHelper.getMainJoinSideCostObjectIds(
                getContext().getInputArgs().getOrgId(), getContext().getInputArgs().getCostObjectIds());

        // Each check returns 1 when it saved a check detail and 0 otherwise, so warnSize ends as
        // the number of checks that found differences, for example 2 when two checks report and
        // the rest return 0.
        int warnSize = 0;
        try {
            // Each check is timed on its own because start is reset before every call; the checks
            // run one after another on the same thread, and an exception in any one of them skips
            // all the checks after it.
            long start = System.currentTimeMillis();
            warnSize += matCalcDataCheck();
            logger.info("检查本期投入领料的吸收成本与材料耗用分配是否一致-耗时：{}", (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            warnSize += mfgfeeCalcDataCheck();
            logger.info("检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致-耗时：{}",
                    (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // The main and joint product set from ScaCalcHelper filters only the bill side of this
            // check and of finshDiffCheck, while their calculation result side uses the cost
            // object ids from the input arguments.
            warnSize += factCalcDataCheck(calcMainJoinSideCostObjectSet);
            logger.info("检查本期完工的标准成本与完工入库数量归集单是否一致-耗时：{}", (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            warnSize += prePeriodComCurPeriodCheck();
            logger.info("检查期初在产品成本与上期期末在产品成本是否一致-耗时：{}", (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            warnSize += subAndCompCheck();
            logger.info("检查分项和综合成本是否一致-耗时：{}", (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            warnSize += finshDiffDataCheck();
            logger.info("检查“本期投入金额-本期完工金额=完工结算差异金额”-耗时：{}", (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            warnSize += finshDiffCheck(calcMainJoinSideCostObjectSet);
            logger.info("检查生成完工结算差异单金额正确-耗时：{}", (System.currentTimeMillis() - start));

            // The four unabsorbed fee checks below run only when the task type value equals that
            // of CalcTaskType.PeriodEndCalc; other task types end after finshDiffCheck.
            if (getContext().getTaskType().getValue() == CalcTaskType.PeriodEndCalc.getValue()) {//期末计算才做检查

                start = System.currentTimeMillis();
                warnSize += unAbsorbCalcCheck();
                logger.info("检查“成本中心内分配费用-吸收费用=未吸收费用”-耗时：{}", (System.currentTimeMillis() - start));

                start = System.currentTimeMillis();
                warnSize += unAbsorbCalcDataCheck();
                logger.info("检查“期初+本期未吸收=期末在产+本期差异转出”-耗时：{}", (System.currentTimeMillis() - start));

                start = System.currentTimeMillis();
                warnSize += unAbsorbPrePeriodComCurPeriodCheck();
                logger.info("检查期初未吸收费用差异与上期期末在产未吸收费用差异存在差异-耗时：{}", (System.currentTimeMillis() - start));

                start = System.currentTimeMillis();
                warnSize += unAbsorbBillCheck();
                logger.info("检查生成未吸收费用差异单金额正确-耗时：{}", (System.currentTimeMillis() - start));
            }

        } catch (Exception ex) {
            // Check details saved by checks that finished before the exception stay saved, because
            // each check saves its own detail as soon as it is built.
            logger.info("成本计算-计算结果检查出现错误:" + ex.getMessage(), ex);
            // The error text combines the exception message with its full stack trace and is
            // stored as a parameter of the summary record detail.
            String errorInfo = wrapExceptionErrorInfo( ex);
            getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId,
                    "7", ResManager.loadKDString("检查项存在异常任务！",
                            "DiffCalcEngine_0", "macc-sca-algox"), errorInfo);
            // Returning here skips the final status update, so the summary record keeps the status
            // "7" and the error text written just above.
            return;
        }
        // The summary record gets status "7" when at least one check reported differences and "4"
        // when all checks returned 0.
        getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId,
                (warnSize > 0) ? "7" : "4");
    }

    /**
     * 检查本期投入领料
     */
    public int matCalcDataCheck() {
        // 查询材料耗用分配结果
        String selectFields = "entryentity.costobejctentry costobject,entryentity.amount matAmount,0.0 calcAmount";
        // First pass on sca_matalloc: it reads only the cost object and the amount, filtered to
        // the input org, cost account, period and cost objects, and to allocstatus "2" and appnum
        // "sca".
        QFilter filter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        filter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        filter.and("period", "=", getContext().getInputArgs().getPeriodId());
        filter.and("entryentity.costobejctentry", "in", getContext().getInputArgs().getCostObjectIds());
        filter.and(new QFilter("allocstatus", "=", "2"));
        filter.and(new QFilter("appnum", "=", "sca"));
        // The select puts the material amount in matAmount and a constant 0.0 in calcAmount, so
        // after the union the two sources keep apart in separate sums.
        DataSet matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_matalloc", selectFields,
                filter.toArray(), "");

        // 查询成本计算结果的本期投入材料成本
        String reaultSelectFields = "entryentity.obj costobject,0.0 matAmount,entryentity.pdcurramount calcAmount";
        // The calculation result side puts 0.0 in matAmount and the period input amount in
        // calcAmount, giving the same three column names as the material side so that union lines
        // the rows up.
        QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
        resultFilter.and("entryentity.datatype", "=", "1");
        resultFilter.and("entryentity.caltype",  "in", new String[] {"1", "3"});
        resultFilter.and("entryentity.difftype",  "=", "1");
        // Result entries whose pdcurramount is zero are left out; they would add nothing to the
        // grouped sum anyway.
        resultFilter.and("entryentity.pdcurramount",  "!=", BigDecimal.ZERO);
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, resultFilter.toArray(), "");

        // 合并 聚合汇总比较
        DataSet resultDs = matDs.union(calcResultDs);
        // Grouping by cost object sums each side. For example, material rows of 60 and 40 and a
        // result row of 90 for one cost object give matAmount 100 and calcAmount 90.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("matAmount").sum("calcAmount")
                .finish();
        // A cost object found on only one side can come out of the sum with a null on the other
        // side, so the null is replaced with 0.0 before the subtraction in the filter.
        compareDs = compareDs.select(
                "costobject,case when matAmount is null then 0.0 else matAmount end matAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        // Keeps cost objects whose two sums differ; in the example above, 100 - 90 = 10 is not
        // zero, so that cost object stays.
        compareDs = compareDs.filter("matAmount-calcAmount!=0");
        // With no differing cost object the check ends without creating a record detail and adds 0
        // to warnSize.
        if (compareDs.isEmpty()) {
            logger.info("matCalcDataCheck-nodiff");
            return 0;
        }
        logger.info("matCalcDataCheck-hasdiff");

        // 按成本对象明细细化 并查询
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // Second pass: the same sources are queried again for the differing cost objects only, now
        // with the cost center and subelement, so the report can point to the exact subelement.
        selectFields = "entryentity.costobejctentry.costcenter costcenter,entryentity.costobejctentry costobject,entryentity.subelemententry subelement,entryentity.amount matAmount,0.0 calcAmount";
        filter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        filter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        filter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The filter uses costobjectIds taken from the first pass, so the detail queries cover
        // only the cost objects that already showed a difference.
        filter.and("entryentity.costobejctentry", "in", costobjectIds);
        filter.and(new QFilter("allocstatus", "=", "2"));
        filter.and(new QFilter("appnum", "=", "sca"));
        matDs = QueryServiceHelper.queryDataSet("queryMatAllocDataSet", "sca_matalloc", selectFields,
                filter.toArray(), "");

        reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,0.0 matAmount,entryentity.pdcurramount calcAmount";
        resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", costobjectIds);
        resultFilter.and("entryentity.datatype", "=", "1");
        resultFilter.and("entryentity.caltype",  "in", new String[] {"1", "3"});
        resultFilter.and("entryentity.difftype",  "=", "1");
        resultFilter.and("entryentity.pdcurramount",  "!=", BigDecimal.ZERO);
        calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
                resultFilter.toArray(), "");

        resultDs = matDs.union(calcResultDs);
        // Grouping by cost center, cost object and subelement splits each cost object total into
        // per-subelement differences; subelement rows that match are dropped by the filter that
        // follows.
        compareDs = resultDs
                .groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("matAmount").sum("calcAmount")
                .finish();
        compareDs = compareDs.select(
                "costcenter,costobject,subelement,case when matAmount is null then 0.0 else matAmount end matAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("matAmount-calcAmount!=0");
        // An empty detail result still returns 0, and no record detail is created for this check.
        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem = ResManager.loadKDString("检查本期投入领料的吸收成本与材料耗用分配是否一致",
                "CalcDataCheckAction_0", "macc-sca-mservice");
        final String detail = ResManager.loadKDString("本期投入材料的吸收成本与材料耗用分配存在差异。",
                "CalcDataCheckAction_1", "macc-sca-mservice");
        // getItemId creates the record detail for this check with status "7" and raises the
        // context's remind count; it runs only after a difference at subelement level is
        // confirmed.
        long itemId = getItemId(curItem, detail);

        // The join adds subelementNo and subelementName, which the ordering and the message text
        // below both need, so it must come before orderBy.
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        // The check detail object takes itemId as its id, which ties the saved object to the
        // record detail just created.
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        // seq numbers the entries from 0 and is also the counter that the cap below tests.
        int seq = 0;
        for (Row row : compareDs) {
            // The cap is tested before each row is added, so rows after the 2001st are left out of
            // the saved detail.
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows the subelement number and name, then the calculated amount, then
            // the material allocation amount; tipSubStr keeps at most the first 250 characters.
            newEntry.set("checkdetail", tipSubStr(String.format(
                    ResManager.loadKDString("【%1$s/%2$s】本期投领料的吸收成本为【%3$s】，材料耗用分配金额为【%4$s】，存在差异。",
                            "CalcDataCheckAction_12", "macc-sca-mservice"),
                    row.getString("subelementNo"), row.getString("subelementName"),
                    getBigDecimalStr(row.getBigDecimal("calcAmount")),
                    getBigDecimalStr(row.getBigDecimal("matAmount")))));
            newEntry.set("seq", seq++);
        }
        // All entries are saved together in one save call with their parent object at the end of
        // the loop.
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     *  检查本期完工
     * @param calcMainJoinSideCostObjectSet 主联产关联的副产品的成本对象
     */
    public int factCalcDataCheck(final Set<Long> calcMainJoinSideCostObjectSet) {
        // 查询完工产量归集单的标准成本
        // 条件中使用过滤后的参与计算的主联产品成本对象id
        String selectFields = "entryentity.costobject costobject,entrycost.amount factAmount,0.0 calcAmount";
        // The finished output bill side is filtered by bookdate within the start and end dates of
        // the input, not by period, and by billstatus "C" and appnum "sca".
        QFilter filter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        filter.and("entrycost.costaccount", "=", getContext().getInputArgs().getCostAccountId());
        filter.and("bookdate", ">=", getContext().getInputArgs().getStartDate());
        filter.and("bookdate", "<=", getContext().getInputArgs().getEndDate());
        // Only this bill side is limited to the main and joint product set passed in; the result
        // side below uses the input cost object ids.
        filter.and("entryentity.costobject", "in", calcMainJoinSideCostObjectSet);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", "sca");
        // factAmount carries the amount of the cost entry, and calcAmount is fixed at 0.0 so the
        // union keeps the two sources apart.
        DataSet factDs = QueryServiceHelper.queryDataSet("queryFactDataSet", "cad_factnedoutputbill",
                selectFields, filter.toArray(), "");

        String reaultSelectFields = "entryentity.obj costobject,0.0 factAmount,entryentity.pdcompanount calcAmount";
        QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
        // The first pass reads result entries of datatype "99" or "98", while the detail pass
        // below reads datatype "2", so the two passes sum different entries.
        resultFilter.and("entryentity.datatype", "in", new String[] { "99", "98" });
        resultFilter.and("entryentity.pdcompanount",  "!=", BigDecimal.ZERO);
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, resultFilter.toArray(), "");

        DataSet resultDs = factDs.union(calcResultDs);
        // Worked example: bill amounts of 300 and 200 against a result total of 480 give
        // factAmount 500 and calcAmount 480, a difference of 20, and that cost object goes on to
        // the detail pass.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("factAmount").sum("calcAmount")
                .finish();
        compareDs = compareDs.select(
                "costobject,case when factAmount is null then 0.0 else factAmount end factAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("factAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("factCalcDataCheck-nodiff");
            return 0;
        }
        logger.info("factCalcDataCheck-hasdiff");

        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // The detail pass adds the cost center of the cost object and the subelement of the cost
        // entry, which are the columns used for grouping.
        selectFields = "entryentity.costobject.costcenter costcenter,entryentity.costobject costobject,entrycost.subelement subelement,entrycost.amount factAmount,0.0 calcAmount";
        filter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        filter.and("entrycost.costaccount", "=", getContext().getInputArgs().getCostAccountId());
        filter.and("bookdate", ">=", getContext().getInputArgs().getStartDate());
        filter.and("bookdate", "<=", getContext().getInputArgs().getEndDate());
        filter.and("entryentity.costobject", "in", costobjectIds);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", "sca");
        factDs = QueryServiceHelper.queryDataSet("queryFactDataSet", "cad_factnedoutputbill", selectFields,
                filter.toArray(), "");

        reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,0.0 factAmount,entryentity.pdcompanount calcAmount";
        resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The result side filters on the entry object, entryentity.obj, rather than on the header
        // costobject used in the first pass.
        resultFilter.and("entryentity.obj", "in", costobjectIds);
        resultFilter.and("entryentity.datatype", "=", "2");
        // Entries with caltype "5" are left out of the detail comparison only.
        resultFilter.and("entryentity.caltype",  "!=", "5");
        resultFilter.and("entryentity.pdcompanount",  "!=", BigDecimal.ZERO);
        calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
                resultFilter.toArray(), "");

        resultDs = factDs.union(calcResultDs);
        // Same grouping as the other detail passes; since the filters differ from the first pass,
        // this can come back empty, and then nothing is recorded.
        compareDs = resultDs
                .groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("factAmount").sum("calcAmount")
                .finish();
        compareDs = compareDs.select(
                "costcenter,costobject,subelement,case when factAmount is null then 0.0 else factAmount end factAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("factAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem = ResManager.loadKDString("检查本期完工的标准成本与完工产量归集单是否一致",
                "CalcDataCheckAction_3", "macc-sca-mservice");
        final String detail = ResManager.loadKDString("本期完工的标准成本与完工产量归集单标准成本存在差异。",
                "CalcDataCheckAction_1", "macc-sca-mservice");
        // getItemId is reached only when at least one subelement row differs.
        long itemId = getItemId(curItem, detail);

        // Subelement number and name are joined in before sorting, because the sort key
        // subelementNo comes from this join.
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows the calculated finished standard cost first and the finished
            // output bill cost second.
            newEntry.set("checkdetail", tipSubStr(String.format(
                    ResManager.loadKDString("【%1$s/%2$s】 本期完工的标准成本为【%3$s】，完工产量归集单标准成本为【%4$s】，存在差异。",
                            "CalcDataCheckAction_12", "macc-sca-mservice"),
                    row.getString("subelementNo"), row.getString("subelementName"),
                    getBigDecimalStr(row.getBigDecimal("calcAmount")),
                    getBigDecimalStr(row.getBigDecimal("factAmount")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     * 检查期初在产品成本与上期期末在产品成本是否一致
     */
    public int prePeriodComCurPeriodCheck() {

        // endAmount is filled only from the previous period rows and startAmount only from the
        // current period rows; the zero placeholders keep the two apart after the union.
        String reaultSelectFields = "entryentity.obj costobject,entryentity.pdendamount endAmount,0.0 startAmount";
        // The period is not part of this shared filter; each query adds its own period condition,
        // so the same filter serves both the previous and the current period query.
        QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
        resultFilter.and("entryentity.datatype", "in", new String[] { "99", "98" });
        // The previous period query uses getPrePeriodId and drops entries whose period end amount
        // is zero.
        DataSet preResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, new QFilter[]{resultFilter, new QFilter("period", "=", getContext().getInputArgs().getPrePeriodId()),
                        new QFilter("entryentity.pdendamount", "!=", BigDecimal.ZERO)}, "");

        reaultSelectFields = "entryentity.obj costobject,0.0 endAmount,entryentity.pdstartamount startAmount";
        // The current period query reuses resultFilter with the current period and drops entries
        // whose period start amount is zero.
        DataSet currResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, new QFilter[]{resultFilter, new QFilter("period", "=", getContext().getInputArgs().getPeriodId()),
                        new QFilter("entryentity.pdstartamount", "!=", BigDecimal.ZERO)} , "");

        DataSet resultDs = preResultDs.union(currResultDs);
        // For example, a previous period end of 800 and a current period start of 750 for one cost
        // object give a difference of -50 in startAmount - endAmount, so the cost object is kept.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("endAmount").sum("startAmount")
                .finish();
        compareDs = compareDs.select(
                "costobject,case when endAmount is null then 0.0 else endAmount end endAmount,case when startAmount is null then 0.0 else startAmount end startAmount");
        // Only a nonzero start minus end is kept; a cost object missing from one period is
        // compared against 0 after the null replacement.
        compareDs = compareDs.filter("startAmount-endAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("prePeriodComCurPeriodCheck-nodiff");
            return 0;
        }
        logger.info("prePeriodComCurPeriodCheck-hasdiff");

        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // The detail pass switches to datatype "2" entries and adds the cost center and
        // subelement, grouping per subelement as in the other checks.
        reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,entryentity.pdendamount endAmount,0.0 startAmount";
        // A new filter is built for the differing cost objects and again leaves the period out, so
        // both detail queries can share it.
        resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("costobject", "in", costobjectIds);
        resultFilter.and("entryentity.datatype", "=", "2");
        preResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, new QFilter[]{resultFilter, new QFilter("period", "=", getContext().getInputArgs().getPrePeriodId()),
                        new QFilter("entryentity.pdendamount", "!=", BigDecimal.ZERO)}, "");

        reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement,0.0 endAmount,entryentity.pdstartamount startAmount";
        currResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, new QFilter[]{resultFilter, new QFilter("period", "=", getContext().getInputArgs().getPeriodId()),
                        new QFilter("entryentity.pdstartamount", "!=", BigDecimal.ZERO)} , "");

        resultDs = preResultDs.union(currResultDs);
        compareDs = resultDs
                .groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("endAmount").sum("startAmount")
                .finish();
        compareDs = compareDs.select(
                "costcenter,costobject,subelement,case when endAmount is null then 0.0 else endAmount end endAmount,case when startAmount is null then 0.0 else startAmount end startAmount");
        compareDs = compareDs.filter("startAmount-endAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem = ResManager.loadKDString("检查期初在产品成本与上期期末在产品成本是否一致",
                "CalcDataCheckAction_3", "macc-sca-mservice");
        final String detail = ResManager.loadKDString("期初在产品成本与上期期末在产品成本存在差异。",
                "CalcDataCheckAction_1", "macc-sca-mservice");
        // The record detail is created only after the detail pass confirms at least one subelement
        // difference.
        long itemId = getItemId(curItem, detail);

        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows the current period start amount first and the previous period end
            // amount second, matching the order of the two periods in the text.
            newEntry.set("checkdetail", tipSubStr(String.format(
                    ResManager.loadKDString("【%1$s/%2$s】期初在产品成本为【%3$s】，上期期末在产品成本为【%4$s】，存在差异。",
                            "CalcDataCheckAction_12", "macc-sca-mservice"),
                    row.getString("subelementNo"), row.getString("subelementName"),
                    getBigDecimalStr(row.getBigDecimal("startAmount")),
                    getBigDecimalStr(row.getBigDecimal("endAmount")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     * 检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致
     */
    public int mfgfeeCalcDataCheck() {
        // 资源费用吸收成本、吸收成本调整
        String selectFields = "costobject,entryentity.amount as adjuestAmount,0.0 absobAmount,0.0 calcAmount";
        // Filters are built as a list here because warpQFilter4Period from the context's filter
        // builder adds its conditions to the list passed in, using the "org" field and the input
        // arguments.
        List<QFilter> filters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
        filters.add(new QFilter("costobject", "in", getContext().getInputArgs().getCostObjectIds()));
        // Only sca_absorbadjust bills with billstatus "C" are counted; the sca_resourceabsorb
        // query below gets no billstatus condition.
        filters.add(new QFilter("billstatus", "=", "C"));

        // Adjustment amounts go into adjuestAmount, and absobAmount and calcAmount are fixed at
        // 0.0 on this source.
        DataSet absorbCostDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper",
                "sca_absorbadjust", selectFields, filters.toArray(new QFilter[0]), null);

        // The resource absorption source fills only absobAmount; its calcAmount placeholder is the
        // integer 0, not 0.0.
        String absorbSelectFields = "costobject,0.0 adjuestAmount,entryentity.amount absobAmount,0 calcAmount";
        List<QFilter> resAbsoubFilters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(resAbsoubFilters, "org", true, getContext().getInputArgs());
        resAbsoubFilters.add(new QFilter("costobject", "in", getContext().getInputArgs().getCostObjectIds()));

        // This query builds its filter list separately from the adjustment query, with the same
        // period condition and cost object ids.
        DataSet resAbsorbDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper",
                "sca_resourceabsorb", absorbSelectFields, resAbsoubFilters.toArray(new QFilter[0]), null);

        // 根据条件从计算结果中提取成本数据
        String reaultSelectFields = "entryentity.obj as costobject,0.0 adjuestAmount,0.0 absobAmount,entryentity.pdcurramount calcAmount";
        QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
        // On the result side only datatype "3" entries with difftype "2" and a nonzero period
        // input amount are summed into calcAmount.
        resultFilter.and("entryentity.datatype", "=", "3");
        resultFilter.and("entryentity.difftype",  "=", "2");
        resultFilter.and("entryentity.pdcurramount",  "!=", BigDecimal.ZERO);
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, resultFilter.toArray(), "");

        // 合并 聚合汇总比较
        DataSet resultDs = absorbCostDs.union(new DataSet[] { resAbsorbDs, calcResultDs });
        // One union of three sources grouped by cost object gives, for each cost object, its
        // adjustment total, its absorption total and its calculated total in one row.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("adjuestAmount").sum("absobAmount")
                .sum("calcAmount").finish();
        compareDs = compareDs.select(
                "costobject,case when adjuestAmount is null then 0.0 else adjuestAmount end adjuestAmount,case when absobAmount is null then 0.0 else absobAmount end absobAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        // Worked example: adjustment 20 plus absorption 500 minus calculated 510 gives 10, so that
        // cost object is kept; 20 + 500 - 520 would give 0 and drop it.
        compareDs = compareDs.filter("adjuestAmount+absobAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("mfgfeeCalcDataCheck-nodiff");
            return 0;
        }
        logger.info("mfgfeeCalcDataCheck-hasdiff");

        // 按成本中心及明细输出
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // The detail pass reads the cost center through the header cost object of each bill, and
        // the subelement from the bill entries.
        selectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,entryentity.amount as adjuestAmount,0.0 absobAmount,0.0 calcAmount";
        filters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
        filters.add(new QFilter("costobject", "in", costobjectIds));
        filters.add(new QFilter("billstatus", "=", "C"));

        // Both bill sources are queried again for the differing cost objects only, with the same
        // billstatus and period conditions as in the first pass.
        absorbCostDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", "sca_absorbadjust",
                selectFields, filters.toArray(new QFilter[0]), null);

        absorbSelectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement subelement,0.0 adjuestAmount,entryentity.amount absobAmount,0 calcAmount";
        resAbsoubFilters = new ArrayList<>();
        getContext().getFilterBuilder().warpQFilter4Period(resAbsoubFilters, "org", true, getContext().getInputArgs());
        resAbsoubFilters.add(new QFilter("costobject", "in", costobjectIds));

        resAbsorbDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjustHelper", "sca_resourceabsorb",
                absorbSelectFields, resAbsoubFilters.toArray(new QFilter[0]), null);

        reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj as costobject,entryentity.subelement subelement,0.0 adjuestAmount,0.0 absobAmount,entryentity.pdcurramount calcAmount";
        resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", costobjectIds);
        resultFilter.and("entryentity.datatype", "=", "3");
        resultFilter.and("entryentity.difftype",  "=", "2");
        resultFilter.and("entryentity.pdcurramount",  "!=", BigDecimal.ZERO);
        calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
                resultFilter.toArray(), "");

        resultDs = absorbCostDs.union(new DataSet[] { resAbsorbDs, calcResultDs });
        // Grouped per cost center, cost object and subelement, the same three-way formula then
        // finds the subelements that differ.
        compareDs = resultDs
                .groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("adjuestAmount")
                .sum("absobAmount").sum("calcAmount").finish();
        compareDs = compareDs.select(
                "costcenter,costobject,subelement,case when adjuestAmount is null then 0.0 else adjuestAmount end adjuestAmount,case when absobAmount is null then 0.0 else absobAmount end absobAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("adjuestAmount+absobAmount-calcAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem = ResManager.loadKDString("检查本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单是否一致",
                "CalcDataCheckAction_3", "macc-sca-mservice");
        final String detail = ResManager.loadKDString("本期投入资源的吸收成本与资源费用吸收成本单、吸收成本调整单存在差异。",
                "CalcDataCheckAction_4", "macc-sca-mservice");
        long itemId = getItemId(curItem, detail);

        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message lists the calculated amount, then the resource absorption amount, then
            // the adjustment amount, which matches the labels in the text.
            newEntry.set("checkdetail",
                    tipSubStr(String.format(
                            ResManager.loadKDString("【%1$s/%2$s】本期投入资源的吸收成本为【%3$s】，资源费用吸收成本单为【%4$s】、吸收成本调整单为【%5$s】，存在差异。",
                                    "CalcDataCheckAction_19", "macc-sca-mservice"),
                            row.getString("subelementNo"), row.getString("subelementName"),
                            getBigDecimalStr(row.getBigDecimal("calcAmount")),
                            getBigDecimalStr(row.getBigDecimal("absobAmount")),
                            getBigDecimalStr(row.getBigDecimal("adjuestAmount")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     * 检查“成本中心内分配费用-吸收费用=未吸收费用”
     */
    public int unAbsorbCalcCheck() {
        // Total fees come from cad_mfgfeeallocco entries per cost object; the absorbed and
        // unabsorbed columns are zero placeholders on this source.
        final String totalSelect = "entryentity.costobject as costobject,entryentity.allocamt as totalAmount,0.0 absoubAmount,0.0 unAbsoubAmount";
        QFilter totalFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        totalFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        totalFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The manufacturing org condition is added only when the input list is not empty, so an
        // empty or absent list leaves this query unfiltered by manufacturing org.
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
            totalFeeFilter.and("entryentity.costobject.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
        }
        // Likewise, the cost center condition applies only when cost center ids were given.
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            totalFeeFilter.and("entryentity.costobject.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
        }
        // Only allocation documents with allocstatus "2" take part in the total.
        totalFeeFilter.and("allocstatus", "=", "2");
        DataSet totalDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadTotalMfgFeeal"), "cad_mfgfeeallocco",
                totalSelect, totalFeeFilter.toArray(), null);
        // The absorbed fee side reads the period input amount of result entries, and the filters
        // below limit it to caltype "2" or "4" and datatype "3".
        final String absorbSelect = "entryentity.obj as costobject,0.0 totalAmount,entryentity.pdcurramount as absoubAmount,0.0 unAbsoubAmount";
        QFilter absobFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        absobFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        absobFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
            absobFeeFilter.and("entryentity.obj.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
        }
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            absobFeeFilter.and("entryentity.obj.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
        }
        absobFeeFilter.and("entryentity.caltype", "in", new String[]{"2", "4"});
        // The "in" operator is given a single value here, so it compares against "3" only.
        absobFeeFilter.and("entryentity.datatype", "in", "3");
        absobFeeFilter.and("entryentity.pdcurramount",  "!=", BigDecimal.ZERO);
        DataSet absorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult", absorbSelect, absobFeeFilter.toArray(),
                null);
        // The unabsorbed side reads the unabsorbed entry rows of sca_calcresult, keyed by their
        // own entry object, not by the header cost object.
        final String unAbsorbSelect = "unabsorbentry.mfgobj as costobject,0.0 totalAmount,0.0 absoubAmount,unabsorbentry.mfgpdcurramt as unAbsoubAmount";
        QFilter unAbsoubFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
            unAbsoubFeeFilter.and("unabsorbentry.mfgobj.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
        }
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            unAbsoubFeeFilter.and("unabsorbentry.mfgobj.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
        }
        // The first pass counts unabsorbed entries of mfgtype "5"; the detail pass below counts
        // mfgtype "1", so the two passes sum different entry rows.
        unAbsoubFeeFilter.and("unabsorbentry.mfgtype", "=", "5");
        unAbsoubFeeFilter.and("unabsorbentry.mfgpdcurramt",  "!=", BigDecimal.ZERO);
        DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"),
                "sca_calcresult", unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);
        // The three sources are unioned and summed per cost object, each into its own column.
        DataSet resultDs = totalDataSet.union(new DataSet[] { absorbDataSet, unAbsorbDataSet });
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("totalAmount").sum("absoubAmount")
                .sum("unAbsoubAmount").finish();
        compareDs = compareDs.select(
                "costobject,case when totalAmount is null then 0.0 else totalAmount end totalAmount,case when absoubAmount is null then 0.0 else absoubAmount end absoubAmount,case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
        // Worked example: total 500, absorbed 300 and unabsorbed 200 give 0 and pass; an
        // unabsorbed 150 would leave 50 and the cost object would be kept.
        compareDs = compareDs.filter("totalAmount-absoubAmount-unAbsoubAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("unAbsorbCalcCheck-nodiff");
            return 0;
        }
        logger.info("unAbsorbCalcCheck-hasdiff");
        // The detail queries drop the manufacturing org and cost center conditions and filter on
        // the differing cost object ids instead.
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // The total side takes subelement as a plain field of cad_mfgfeeallocco, while the other
        // two sources read it from their entries.
        String totalSelect2 = "entryentity.costobject.costcenter costcenter,entryentity.costobject as costobject,subelement,entryentity.allocamt as totalAmount,0.0 absoubAmount,0.0 unAbsoubAmount";
        totalFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        totalFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        totalFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        totalFeeFilter.and("entryentity.costobject", "in", costobjectIds);
        totalFeeFilter.and("allocstatus", "=", "2");
        totalDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadTotalMfgFeeal"), "cad_mfgfeeallocco",
                totalSelect2, totalFeeFilter.toArray(), null);
        final String absorbSelect2 = "entryentity.obj.costcenter costcenter,entryentity.obj as costobject,entryentity.subelement as subelement,0.0 totalAmount,entryentity.pdcurramount as absoubAmount,0.0 unAbsoubAmount";
        absobFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        absobFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        absobFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The absorbed detail query filters on the header costobject, while its select reads the
        // entry object; the grouping uses the selected entry object.
        absobFeeFilter.and("costobject", "in", costobjectIds);
        absobFeeFilter.and("entryentity.caltype", "in", new String[]{"2", "4"});
        absobFeeFilter.and("entryentity.datatype", "in", "3");
        absobFeeFilter.and("entryentity.pdcurramount",  "!=", BigDecimal.ZERO);
        absorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"), "sca_calcresult", absorbSelect2, absobFeeFilter.toArray(),
                null);
        final String unAbsorbSelect2 = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj as costobject,unabsorbentry.mfgsubelement as subelement,0.0 totalAmount,0.0 absoubAmount,unabsorbentry.mfgpdcurramt as unAbsoubAmount";
        unAbsoubFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The unabsorbed detail query also filters by header costobject with mfgtype "1" and a
        // nonzero unabsorbed period amount.
        unAbsoubFeeFilter.and("costobject", "in", costobjectIds);
        unAbsoubFeeFilter.and("unabsorbentry.mfgtype", "=", "1");
        unAbsoubFeeFilter.and("unabsorbentry.mfgpdcurramt",  "!=", BigDecimal.ZERO);
        unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"),
                "sca_calcresult", unAbsorbSelect2, unAbsoubFeeFilter.toArray(), null);
        resultDs = totalDataSet.union(new DataSet[] { absorbDataSet, unAbsorbDataSet });
        // Per-subelement grouping with the same formula as the first pass; an empty result returns
        // 0 and records nothing.
        compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject","subelement" }).sum("totalAmount").sum("absoubAmount")
                .sum("unAbsoubAmount").finish();
        compareDs = compareDs.select(
                "costcenter,costobject,subelement,case when totalAmount is null then 0.0 else totalAmount end totalAmount,case when absoubAmount is null then 0.0 else absoubAmount end absoubAmount,case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
        compareDs = compareDs.filter("totalAmount-absoubAmount-unAbsoubAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }
        final String curItem = ResManager.loadKDString("检查“成本中心内分配费用-吸收费用=未吸收费用”", "CalcDataCheckAction_6",
                "macc-sca-mservice");
        final String detail = ResManager.loadKDString("“本期实际制造费用-吸收费用=本期未吸收费用差异”存在差异。", "CalcDataCheckAction_7",
                "macc-sca-mservice");
        long itemId = getItemId(curItem, detail);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] {"costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows total, absorbed and unabsorbed amounts in the order of the formula
            // in the text.
            newEntry.set("checkdetail", tipSubStr(String.format(ResManager.loadKDString(
                    "【%1$s/%2$s】不满足“本期实际制造费用【%3$s】-吸收费用【%4$s】=本期未吸收费用差异【%5$s】”。",
                    "CalcDataCheckAction_14", "macc-sca-mservice"), row.getString("subelementNo"),
                    row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("totalAmount")),
                    getBigDecimalStr(row.getBigDecimal("absoubAmount")),
                    getBigDecimalStr(row.getBigDecimal("unAbsoubAmount")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     *  检查期初、上期未吸收
     */
    public int unAbsorbPrePeriodComCurPeriodCheck() {
        // The current period query fills startamt with the unabsorbed period start amount and sets
        // endamt to 0.0; the period condition is added only when the query runs.
        final String unAbsorbSelect = "unabsorbentry.mfgobj costobject,0.0 as endamt,unabsorbentry.mfgpdstartamt startamt";
        // This filter leaves out the period so it can be reused for the current period and the
        // previous period query below.
        QFilter qFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        // The manufacturing org and cost center conditions apply only when their input lists are
        // not empty.
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
            qFilter.and("unabsorbentry.mfgobj.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
        }
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            qFilter.and("unabsorbentry.mfgobj.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
        }
        // As in unAbsorbCalcCheck, the first pass counts mfgtype "5" rows and the detail pass
        // counts mfgtype "1" rows.
        qFilter.and("unabsorbentry.mfgtype", "=", "5");
        DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbSelect,
                new QFilter[]{qFilter,
                        new QFilter("period", "=", getContext().getInputArgs().getPeriodId()),
                        new QFilter("unabsorbentry.mfgpdstartamt", "!=" , BigDecimal.ZERO)},
                null);


        final String unAbsorbSelect1 = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgpdendamt as endamt,0.0 startamt";

        // The previous period query uses getPrePeriodId and fills endamt from the unabsorbed
        // period end amount, skipping rows where that amount is zero.
        DataSet unEndAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbSelect1,
                new QFilter[]{qFilter,
                        new QFilter("period", "=", getContext().getInputArgs().getPrePeriodId()),
                        new QFilter("unabsorbentry.mfgpdendamt", "!=" , BigDecimal.ZERO)},
                null);
        DataSet resultDs = unAbsorbDataSet.union(unEndAbsorbDataSet);
        // Summing per cost object pairs this period's opening unabsorbed amount with last period's
        // closing one; for example, 120 against 100 gives startamt - endamt = 20, which is kept.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" })
                .sum("endamt").sum("startamt")
                .finish();
        compareDs = compareDs.select(
                "costobject,case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        compareDs = compareDs.filter("startamt-endamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("unAbsorbPrePeriodComCurPeriodCheck-nodiff");
            return 0;
        }

        logger.info("unAbsorbPrePeriodComCurPeriodCheck-hasdiff");
        // Only the cost objects that differ go into the detail queries, which then skip the
        // manufacturing org and cost center conditions.
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

        final String unAbsorbSelect2 = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement as subelement,0.0 as endamt,unabsorbentry.mfgpdstartamt startamt";
        // A new shared filter without the period, for the same reason as in the first pass.
        qFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        qFilter.and("costobject", "in", costobjectIds);
        qFilter.and("unabsorbentry.mfgtype", "=", "1");
        unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbSelect2,
                new QFilter[]{qFilter,
                        new QFilter("period", "=", getContext().getInputArgs().getPeriodId()),
                        new QFilter("unabsorbentry.mfgpdstartamt", "!=" , BigDecimal.ZERO)},
                null);


        final String unAbsorbSelect3 = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdendamt as endamt,0.0 startamt";

        unEndAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbSelect3,
                new QFilter[]{qFilter,
                        new QFilter("period", "=", getContext().getInputArgs().getPrePeriodId()),
                        new QFilter("unabsorbentry.mfgpdendamt", "!=" , BigDecimal.ZERO)},
                null);
        resultDs = unAbsorbDataSet.union(unEndAbsorbDataSet);
        // Per cost center, cost object and subelement grouping; a cost object missing from one
        // period is compared with 0 after the null replacement.
        compareDs = resultDs.groupBy(new String[] { "costcenter","costobject","subelement" })
                .sum("endamt").sum("startamt")
                .finish();

        compareDs = compareDs.select(
                "costcenter,costobject,subelement,case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        compareDs = compareDs.filter("startamt-endamt!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem = ResManager.loadKDString("检查期初未吸收费用差异与上期期末在产未吸收费用差异是否一致", "CalcDataCheckAction_20",
                "macc-sca-mservice");
        final String detail = ResManager.loadKDString("期初未吸收费用差异与上期期末在产未吸收费用差异存在差异。", "CalcDataCheckAction_7",
                "macc-sca-mservice");

        // The record detail is created only once a subelement difference is confirmed.
        long itemId = getItemId(curItem, detail);
        compareDs = relaSubElementData(compareDs);

        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows the current opening unabsorbed amount first and the previous
            // closing amount second.
            newEntry.set("checkdetail", tipSubStr(String.format(ResManager.loadKDString(
                    "【%1$s/%2$s】期初未吸收费用差异为【%3$s】，上期期末在产未吸收费用差异为【%4$s】存在差异。", "CalcDataCheckAction_14",
                    "macc-sca-mservice"), row.getString("subelementNo"),
                    row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")),
                            getBigDecimalStr(row.getBigDecimal("endamt")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     * 检查生成未吸收费用差异单金额正确
     */
    private int unAbsorbBillCheck() {
        // 未吸收费用差异单的成本数据
        final String unAbsorbSelect = "costobject,0.0 calcAmount,entryentity.amount as unAbsoubAmount";
        // Bill side: sca_unabsorbdiff amounts of difftype "4" go into unAbsoubAmount, and
        // calcAmount is 0.0 on these rows.
        QFilter unAbsoubFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The manufacturing org and cost center conditions apply only when their lists are not
        // empty, and they test the header cost object.
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
            unAbsoubFeeFilter.and("costobject.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
        }
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            unAbsoubFeeFilter.and("costobject.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
        }
        unAbsoubFeeFilter.and("difftype", "=", "4");
        DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"),
                "sca_unabsorbdiff", unAbsorbSelect, unAbsoubFeeFilter.toArray(), null);

        // 根据条件从计算结果中提取成本数据
        final String unAbsorbCalcSelect = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgpddiffamt as calcAmount,0.0 as unAbsoubAmount";
        // Calculation side: the unabsorbed period difference amount of result entries goes into
        // calcAmount, and unAbsoubAmount is 0.0.
        QFilter qFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        qFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
            qFilter.and("costobject.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
        }
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            qFilter.and("costobject.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
        }
        // As in the other unabsorbed checks, the first pass counts mfgtype "5" rows and the detail
        // pass counts mfgtype "1" rows.
        qFilter.and("unabsorbentry.mfgtype", "=", "5");
        qFilter.and("unabsorbentry.mfgpddiffamt",  "!=", BigDecimal.ZERO);
        DataSet unAbsorbCalcDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbCalcSelect, qFilter.toArray(), null);

        // 合并 聚合汇总比较
        DataSet resultDs = unAbsorbDataSet.union(unAbsorbCalcDataSet);
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" })
                .sum("calcAmount").sum("unAbsoubAmount")
                .finish();
        compareDs = compareDs.select(
                "costobject,case when calcAmount is null then 0.0 else calcAmount end calcAmount,case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
        // Worked example: a calculated difference of 80 against a bill amount of 75 leaves 5, so
        // that cost object is kept for the detail pass.
        compareDs = compareDs.filter("calcAmount-unAbsoubAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("unAbsorbBillCheck-nodiff");
            return 0;
        }

        logger.info("unAbsorbBillCheck-hasdiff");
        // 按成本中心及明细输出
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // The detail bill query reads the subelement from the bill entries and the cost center
        // through the header cost object.
        final String unAbsorbSelect2 = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,0.0 calcAmount,entryentity.amount as unAbsoubAmount";
        unAbsoubFeeFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        unAbsoubFeeFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        unAbsoubFeeFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        unAbsoubFeeFilter.and("costobject", "in", costobjectIds);
        unAbsoubFeeFilter.and("difftype", "=", "4");
        unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementUnAbsorb"),
                "sca_unabsorbdiff", unAbsorbSelect2, unAbsoubFeeFilter.toArray(), null);

        // 根据条件从计算结果中提取成本数据
        final String unAbsorbCalcSelect2 = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpddiffamt as calcAmount,0.0 as unAbsoubAmount";
        qFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        qFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The detail result query filters on the entry object, unabsorbentry.mfgobj, not on the
        // header cost object.
        qFilter.and("unabsorbentry.mfgobj", "in", costobjectIds);
        qFilter.and("unabsorbentry.mfgtype", "=", "1");
        qFilter.and("unabsorbentry.mfgpddiffamt",  "!=", BigDecimal.ZERO);
        unAbsorbCalcDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbCalcSelect2, qFilter.toArray(), null);
        resultDs = unAbsorbDataSet.union(unAbsorbCalcDataSet);
        // Grouping per cost center, cost object and subelement finds which subelements differ; an
        // empty result returns 0.
        compareDs = resultDs
                .groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("calcAmount").sum("unAbsoubAmount")
                .finish();
        compareDs = compareDs.select(
                "costcenter,costobject,subelement,case when calcAmount is null then 0.0 else calcAmount end calcAmount,case when unAbsoubAmount is null then 0.0 else unAbsoubAmount end unAbsoubAmount");
        compareDs = compareDs.filter("calcAmount-unAbsoubAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem = ResManager.loadKDString("检查生成未吸收费用差异单金额正确", "CalcDataCheckAction_20",
                "macc-sca-mservice");
        final String detail = ResManager.loadKDString("未吸收费用差异单金额与计算结果单未吸收费用差异，存在差异。", "CalcDataCheckAction_21",
                "macc-sca-mservice");
        long itemId = getItemId(curItem, detail);

        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message shows the bill amount first and the calculated amount second.
            newEntry.set("checkdetail", tipSubStr(String.format(
                    ResManager.loadKDString("未吸收费用差异单【%1$s/%2$s】为【%3$s】，计算结果单为【%4$s】，不相等。", "CalcDataCheckAction_22",
                            "macc-sca-mservice"),
                    row.getString("subelementNo"), row.getString("subelementName"),
                    getBigDecimalStr(row.getBigDecimal("unAbsoubAmount")),
                    getBigDecimalStr(row.getBigDecimal("calcAmount")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }




    /**
     * 检查“期初+本期未吸收=期末在产+本期差异转出”
     */
    public int unAbsorbCalcDataCheck() {
        // One query reads all four unabsorbed amounts plus bizstatus, so the balance is computed
        // from one source without a union.
        final String unAbsorbSelect = "bizstatus,costobject,unabsorbentry.mfgpdstartamt startamt,unabsorbentry.mfgpdcurramt currentamt,unabsorbentry.mfgpdendamt as endamt,unabsorbentry.mfgpddiffamt diffamt";
        QFilter qFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        qFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The manufacturing org and cost center conditions are added only when their input lists
        // are not empty.
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getManuOrgIds())) {
            qFilter.and("costobject.manuorg", "in", getContext().getInputArgs().getManuOrgIds());
        }
        if (!CadEmptyUtils.isEmpty(getContext().getInputArgs().getCostCenterIds())) {
            qFilter.and("costobject.costcenter", "in", getContext().getInputArgs().getCostCenterIds());
        }
        qFilter.and("unabsorbentry.mfgtype", "=", "5");
        DataSet unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbSelect, qFilter.toArray(), null);


        // Grouping includes bizstatus because the formula below depends on it; rows of the same
        // cost object with different bizstatus values are checked apart.
        DataSet compareDs = unAbsorbDataSet.groupBy(new String[] { "bizstatus", "costobject" })
                .sum("startamt").sum("currentamt").sum("endamt").sum("diffamt")
                .finish();
        compareDs = compareDs.select(
                "bizstatus,costobject,case when startamt is null then 0.0 else startamt end startamt,case when currentamt is null then 0.0 else currentamt end currentamt,case when endamt is null then 0.0 else endamt end endamt,case when diffamt is null then 0.0 else diffamt end diffamt");

        // For bizstatus "A" the balance is start + current - end - diff; for example, 100 + 50 -
        // 90 - 60 = 0 passes.
        DataSet compareDs1 = compareDs.filter("bizstatus='A' and (startamt+currentamt-endamt-diffamt)<>0");
        // For bizstatus "B" the end amount is left out: start + current - diff, so 100 + 50 - 150
        // = 0 passes. Rows with any other bizstatus are dropped by both filters.
        DataSet compareDs0 = compareDs.filter("bizstatus='B' and (startamt+currentamt-diffamt)<>0");
        // The two filtered sets are unioned so one emptiness test covers both formulas.
        compareDs = compareDs1.union(compareDs0);

        if (compareDs.isEmpty()) {
            logger.info("unAbsorbCalcDataCheck-nodiff");
            return 0;
        }

        logger.info("unAbsorbCalcDataCheck-hasdiff");
        // The detail pass filters on the header costobject with mfgtype "1" and adds the cost
        // center and subelement.
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

        final String unAbsorbSelect2 = "bizstatus,costobject.costcenter costcenter,costobject,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdstartamt startamt,unabsorbentry.mfgpdcurramt currentamt,unabsorbentry.mfgpdendamt as endamt,unabsorbentry.mfgpddiffamt diffamt";
        qFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        qFilter.and("costaccount", "=", getContext().getInputArgs().getCostAccountId());
        qFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        qFilter.and("costobject", "in", costobjectIds);
        qFilter.and("unabsorbentry.mfgtype", "=", "1");
        unAbsorbDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadSubElementMfgFeeal"),
                "sca_calcresult", unAbsorbSelect2,
                qFilter.toArray(), null);


        // The same two bizstatus formulas are applied again per cost center, cost object and
        // subelement.
        compareDs = unAbsorbDataSet.groupBy(new String[] { "bizstatus", "costcenter","costobject","subelement" })
                .sum("startamt").sum("currentamt").sum("endamt").sum("diffamt")
                .finish();
        compareDs = compareDs.select(
                "bizstatus,costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt,case when currentamt is null then 0.0 else currentamt end currentamt,case when endamt is null then 0.0 else endamt end endamt,case when diffamt is null then 0.0 else diffamt end diffamt");
        compareDs1 = compareDs.filter("bizstatus='A' and (startamt+currentamt-endamt-diffamt)<>0");
        compareDs0 = compareDs.filter("bizstatus='B' and (startamt+currentamt-diffamt)<>0");
        compareDs = compareDs1.union(compareDs0);

        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem = ResManager.loadKDString("检查“期初+本期未吸收=期末在产+本期差异转出”", "CalcDataCheckAction_20",
                "macc-sca-mservice");
        final String detail = ResManager.loadKDString("期初+本期未吸收=期末在产+本期差异转出”存在差异。", "CalcDataCheckAction_21",
                "macc-sca-mservice");
        long itemId = getItemId(curItem, detail);

        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message is chosen by bizstatus: "A" shows all four amounts, and every other
            // value shows the formula without the end amount, matching the filter that kept the
            // row.
            String bizstatus = row.getString("bizstatus");
            if ("A".equals(bizstatus)) {
                newEntry.set("checkdetail", tipSubStr(String.format(
                        ResManager.loadKDString("【%1$s/%2$s】不满足“期初【%3$s】+本期未吸收【%4$s】=期末在产【%5$s】+本期差异转出【%6$s】”。", "CalcDataCheckAction_22",
                                "macc-sca-mservice"),
                        row.getString("subelementNo"), row.getString("subelementName"),
                        getBigDecimalStr(row.getBigDecimal("startamt")),
                        getBigDecimalStr(row.getBigDecimal("currentamt")),
                        getBigDecimalStr(row.getBigDecimal("endamt")),
                        getBigDecimalStr(row.getBigDecimal("diffamt")))));
            }else {
                newEntry.set("checkdetail", tipSubStr(String.format(
                        ResManager.loadKDString("【%1$s/%2$s】不满足“期初【%3$s】+本期未吸收【%4$s】=本期差异转出【%5$s】”。", "CalcDataCheckAction_22",
                                "macc-sca-mservice"),
                        row.getString("subelementNo"), row.getString("subelementName"),
                        getBigDecimalStr(row.getBigDecimal("startamt")),
                        getBigDecimalStr(row.getBigDecimal("currentamt")),
                        getBigDecimalStr(row.getBigDecimal("diffamt")))));
            }
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     * 检查“期初在产品+本期投入=本期完工+期末在产品/完工结算差异”
     */
    public int finshDiffDataCheck() {
        // 根据条件从计算结果中提取成本数据
        QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        // Reads the result entries of datatype "98" or "99" for the input cost objects; every
        // amount column is summed per cost object below.
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
        resultFilter.and("entryentity.datatype", "in", new String[] { "98", "99"});
        String reaultSelectFields = "costobject,entryentity.pdstartamount as pdstartamount,entryentity.pdcurramount as pdcurramount,entryentity.pdcompanount as pdcompanount,entryentity.pdendamount as pdendamount,entryentity.diff as diffAmount";
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, resultFilter.toArray(), "");

        // No union here: all five amounts come from the same result entries, so one grouping gives
        // the full balance of each cost object.
        DataSet compareDs =calcResultDs.groupBy(new String[] { "costobject" })
                .sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount")
                .finish();
        compareDs = compareDs.select("costobject,case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,case when pdendamount is null then 0.0 else pdendamount end pdendamount,case when diffAmount is null then 0.0 else diffAmount end diffAmount");

        // For tasks that are not period-end calculations the end amount is left out: for example,
        // start 100 + input 50 - finished 120 - diff 30 = 0 passes.
        if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
            compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount!=0");
        }else {
            // Period-end tasks also subtract the end amount: 100 + 50 - 100 - 30 - 20 = 0 passes,
            // while an end amount of 25 would leave -5 and keep the cost object.
            compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount-pdendamount!=0");
        }

        if (compareDs.isEmpty()) {
            logger.info("finshDiffDataCheck-nodiff");
            return 0;
        }

        logger.info("finshDiffDataCheck-hasdiff");
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

        resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        // The detail pass reads datatype "2" entries, excluding caltype "5", for the differing
        // cost objects only.
        resultFilter.and("costobject", "in", costobjectIds);
        resultFilter.and("entryentity.caltype",  "!=", "5");
        resultFilter.and("entryentity.datatype", "in", new String[] { "2" });
        reaultSelectFields = "costobject.costcenter costcenter,costobject,entryentity.subelement as subelement,entryentity.pdstartamount as pdstartamount,entryentity.pdcurramount as pdcurramount,entryentity.pdcompanount as pdcompanount,entryentity.pdendamount as pdendamount,entryentity.diff as diffAmount";
        calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, resultFilter.toArray(), "");

        compareDs = calcResultDs
                .groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("pdstartamount")
                .sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount").finish();
        compareDs = compareDs.select(
                    "costcenter,costobject,subelement,case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,case when pdendamount is null then 0.0 else pdendamount end pdendamount,case when diffAmount is null then 0.0 else diffAmount end diffAmount");

        // The same task-type test as the first pass, so both passes use the same formula.
        if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
            compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount!=0");
        }else {
            compareDs = compareDs.filter("pdstartamount+pdcurramount-pdcompanount-diffAmount-pdendamount!=0");
        }
        if (compareDs.isEmpty()) {
            return 0;
        }
        // The check title and the detail text below depend on the task type, so they read the same
        // as the formula that was applied.
        String curItem = "";

        if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
            curItem = ResManager.loadKDString("检查“期初在产品金额+本期投入金额-本期完工金额=完工结算差异金额”",
                        "CalcDataCheckAction_16", "macc-sca-mservice");
        }else {
            curItem = ResManager.loadKDString("检查“期初在产品+本期投入=本期完工+期末在产品/完工结算差异”",
                    "CalcDataCheckAction_16", "macc-sca-mservice");
        }


        String detail = "";
        if (getContext().getTaskType().getValue() != CalcTaskType.PeriodEndCalc.getValue()) {
            detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+完工结算差异”存在差异。",
                    "CalcDataCheckAction_17", "macc-sca-mservice");
        }else {
            detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+期末在产品/完工结算差异”存在差异。",
                    "CalcDataCheckAction_17", "macc-sca-mservice");
        }

        // The record detail is created only after the detail pass finds a differing subelement.
        long itemId = getItemId(curItem, detail);

        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // The message always lists all five amounts, including the end amount, whichever
            // formula found the difference.
            newEntry.set("checkdetail", tipSubStr(String.format(ResManager.loadKDString(
                    "【%1$s/%2$s】不满足“期初在产品【%3$s】+本期投入【%4$s】=本期完工【%5$s】+完工结算差异【%6$s】+期末在产【%7$s】”。",
                    "CalcDataCheckAction_18", "macc-sca-mservice"), row.getString("subelementNo"),
                    row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("pdstartamount")),
                    getBigDecimalStr(row.getBigDecimal("pdcurramount")),
                    getBigDecimalStr(row.getBigDecimal("pdcompanount")),
                    getBigDecimalStr(row.getBigDecimal("diffAmount")),
                    getBigDecimalStr(row.getBigDecimal("pdendamount")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     *  检查完工结算差异单金额正确
     * @param calcMainJoinSideCostObjectSet 主联产关联的副产品的成本对象
     */
    public int finshDiffCheck(final Set<Long> calcMainJoinSideCostObjectSet) {
        // 完工结算差异的结算单据
        String selectFields = "costobject,0.0 calcAmount,entryentity.amount diffAmount";
        // The finish difference bill side is filtered with "in" given single values for period,
        // org and cost account, and with the main and joint product set for cost objects.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("period", "in", getContext().getInputArgs().getPeriodId()));
        filters.add(new QFilter("org", "in", getContext().getInputArgs().getOrgId()));
        filters.add(new QFilter("costaccount", "in", getContext().getInputArgs().getCostAccountId()));
        filters.add(new QFilter("costobject", "in", calcMainJoinSideCostObjectSet));
        // Bill amounts go into diffAmount and calcAmount is 0.0, so after the union the bill and
        // result totals keep apart.
        DataSet costDiffDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjust", "sca_finishdiffbill",
                selectFields, filters.toArray(new QFilter[0]), null);

        // 根据条件从计算结果中提取成本数据
        QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
        resultFilter.and("entryentity.datatype", "in", new String[] { "98", "99"});
        // Only result entries of datatype "98" or "99" with a nonzero difference give calcAmount.
        resultFilter.and("entryentity.diff",  "!=", BigDecimal.ZERO);
        String reaultSelectFields = "entryentity.obj costobject,entryentity.diff as calcAmount,0.0 diffAmount";
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, resultFilter.toArray(), "");

        // 合并 聚合汇总比较
        DataSet resultDs = costDiffDs.union(calcResultDs);
        // Worked example: result differences of 40 and 10 against bill amounts totalling 45 give
        // 50 - 45 = 5, so the cost object is kept.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("calcAmount").sum("diffAmount")
                .finish();
        compareDs = compareDs.select(
                "costobject,case when calcAmount is null then 0.0 else calcAmount end calcAmount,case when diffAmount is null then 0.0 else diffAmount end diffAmount");
        compareDs = compareDs.filter("calcAmount-diffAmount!=0");
        if (compareDs.isEmpty()) {
            logger.info("finshDiffCheck-nodiff");
            return 0;
        }

        logger.info("finshDiffCheck-hasdiff");
        // 按成本中心及明细输出
        final Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // The detail bill query adds the entry difftype and subelement, so differences can be
        // split by difference type as well as by subelement.
        selectFields = "costobject.costcenter costcenter,costobject,entryentity.difftype as difftype,entryentity.subelement as subelement,0.0 calcAmount,entryentity.amount diffAmount";
        filters = new ArrayList<>();
        filters.add(new QFilter("period", "in", getContext().getInputArgs().getPeriodId()));
        filters.add(new QFilter("org", "in", getContext().getInputArgs().getOrgId()));
        filters.add(new QFilter("costaccount", "in", getContext().getInputArgs().getCostAccountId()));
        filters.add(new QFilter("costobject", "in", costobjectIds));
        costDiffDs = QueryServiceHelper.queryDataSet("CostAbsorbAdjust", "sca_finishdiffbill", selectFields,
                filters.toArray(new QFilter[0]), null);

        // 根据条件从计算结果中提取成本数据
        resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", costobjectIds);
        // The detail result query reads datatype "2" entries with a nonzero difference for the
        // differing cost objects.
        resultFilter.and("entryentity.datatype", "in", new String[] { "2" });
        resultFilter.and("entryentity.diff",  "!=", BigDecimal.ZERO);
        reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.difftype as difftype,entryentity.subelement as subelement,entryentity.diff as calcAmount,0.0 diffAmount";
        calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult", reaultSelectFields,
                resultFilter.toArray(), "");

        resultDs = costDiffDs.union(calcResultDs);
        // difftype is part of the grouping key here, unlike in the other checks, so one subelement
        // can give one row per difference type.
        compareDs = resultDs
                .groupBy(new String[] { "costcenter", "costobject", "difftype", "subelement" }).sum("calcAmount")
                .sum("diffAmount").finish();
        compareDs = compareDs.select(
                "costcenter,costobject,difftype,subelement,case when calcAmount is null then 0.0 else calcAmount end calcAmount,case when diffAmount is null then 0.0 else diffAmount end diffAmount");
        compareDs = compareDs.filter("calcAmount-diffAmount!=0");
        if (compareDs.isEmpty()) {
            return 0;
        }

        String curItem = ResManager.loadKDString("检查生成完工结算差异单金额正确", "CalcDataCheckAction_16", "macc-sca-mservice");
        String detail = ResManager.loadKDString("完工结算差异单金额与计算结果单分项完工结算差异，存在差异。", "CalcDataCheckAction_17",
                "macc-sca-mservice");
        long itemId = getItemId(curItem, detail);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        int seq = 0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter", row.getLong("costcenter"));
            newEntry.set("costobject", row.getLong("costobject"));
            // getDiffType turns the difftype code into a localized label for the message; the bill
            // amount is shown before the calculated amount.
            newEntry.set("checkdetail",
                    tipSubStr(String.format(
                            ResManager.loadKDString("完工结算差异单【%1$s】【%2$s/%3$s】为【%4$s】，计算结果单为【%5$s】，不相等。",
                                    "CalcDataCheckAction_18", "macc-sca-mservice"),
                            getDiffType(row.getString("difftype")), row.getString("subelementNo"),
                            row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("diffAmount")),
                            getBigDecimalStr(row.getBigDecimal("calcAmount")))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }


    /**
     * 检查分项和综合成本是否一致
     */
    public int subAndCompCheck() {
        // 根据条件从计算结果中提取成本数据
        QFilter resultFilter = new QFilter("org", "=", getContext().getInputArgs().getOrgId());
        // Reads result entries of datatype "1" and "2", excluding caltype "5", with all five
        // amounts and the datatype, so both datatypes come from one query.
        resultFilter.and(new QFilter("costaccount", "=", getContext().getInputArgs().getCostAccountId()));
        resultFilter.and("period", "=", getContext().getInputArgs().getPeriodId());
        resultFilter.and("costobject", "in", getContext().getInputArgs().getCostObjectIds());
        resultFilter.and("entryentity.caltype",  "!=", "5");
        resultFilter.and("entryentity.datatype", "in", new String[] { "1", "2" });
        String reaultSelectFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.datatype datatype,entryentity.pdstartamount as pdstartamount,entryentity.pdcurramount as pdcurramount,entryentity.pdcompanount as pdcompanount,entryentity.pdendamount as pdendamount,entryentity.diff as diffAmount";
        DataSet calcResultDs = QueryServiceHelper.queryDataSet("queryCalResult", "sca_calcresult",
                reaultSelectFields, resultFilter.toArray(), "");
        // First grouping: one row per cost center, cost object and datatype, each holding the
        // summed amounts of that datatype.
        calcResultDs = calcResultDs
                .groupBy(new String[] { "costcenter", "costobject", "datatype" }).sum("pdstartamount")
                .sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount").finish();
        // The grouped set is read twice, once for each datatype, so the first read works on a
        // copy. Datatype "2" rows fill the pd columns and get zeros in the com columns.
        DataSet subResultDs = calcResultDs.copy().filter("datatype='2'")
                .select("costcenter,costobject,pdstartamount,pdcurramount,pdcompanount,pdendamount,diffAmount,0.0 as compdstartamount,0.0 as compdcurramount,0.0 as compdcompanount,0.0 as compdendamount,0.0 as comdiffAmount");
        // Datatype "1" rows are moved into the com columns and get zeros in the pd columns, so
        // after the union one regrouping puts both datatypes side by side.
        DataSet compResultDs = calcResultDs.filter("datatype='1'").select(
                "costcenter,costobject,0.0 as pdstartamount,0.0 as pdcurramount,0.0 as pdcompanount,0.0 as pdendamount,0.0 as diffAmount,pdstartamount as compdstartamount,pdcurramount as compdcurramount,pdcompanount as compdcompanount,pdendamount as compdendamount,diffAmount as comdiffAmount");
        DataSet compareDs =subResultDs.union(compResultDs);
        // Regrouping by cost center and cost object merges the two sides; for example,
        // pdcurramount 300 from datatype "2" and compdcurramount 290 from datatype "1" land in one
        // row.
        compareDs = compareDs
                .groupBy(new String[] { "costcenter", "costobject" }).sum("pdstartamount")
                .sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("diffAmount")
                .sum("compdstartamount")
                .sum("compdcurramount").sum("compdcompanount").sum("compdendamount").sum("comdiffAmount")
                .finish();
        compareDs = compareDs.select(
                "costcenter,costobject,case when pdstartamount is null then 0.0 else pdstartamount end pdstartamount,case when pdcurramount is null then 0.0 else pdcurramount end pdcurramount,case when pdcompanount is null then 0.0 else pdcompanount end pdcompanount,case when pdendamount is null then 0.0 else pdendamount end pdendamount,case when diffAmount is null then 0.0 else diffAmount end diffAmount,case when compdstartamount is null then 0.0 else compdstartamount end compdstartamount,case when compdcurramount is null then 0.0 else compdcurramount end compdcurramount,case when compdcompanount is null then 0.0 else compdcompanount end compdcompanount,case when compdendamount is null then 0.0 else compdendamount end compdendamount,case when comdiffAmount is null then 0.0 else comdiffAmount end comdiffAmount");
        // A row is kept when any one of the five amount pairs differs; in the example, 290 - 300
        // is nonzero, so the row is kept.
        compareDs = compareDs.filter("compdstartamount-pdstartamount!=0 or compdcurramount-pdcurramount!=0 or compdcompanount-pdcompanount!=0 or compdendamount-pdendamount!=0 or comdiffAmount-diffAmount!=0");

        // This check has one pass only and no subelement, so it skips the per-cost-object first
        // pass and the subelement join.
        if (compareDs.isEmpty()) {
            return 0;
        }

        final String curItem=ResManager.loadKDString("检查成本 “分项成本合计=综合成本合计”",
                "CalcDataCheckAction_16", "macc-sca-mservice");

        final String detail=ResManager.loadKDString("成本“分项成本合计=综合成本合计” 存在差异。",
                "CalcDataCheckAction_17", "macc-sca-mservice");

        long itemId = getItemId(curItem, detail);

        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");

        // Each row can add up to five entries, one per differing amount pair, so the count tested
        // before each row can grow by five from one row.
        int seq=0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE) {
                break;
            }

            final Long costcenter = row.getLong("costcenter");
            Long costobject = row.getLong("costobject");

            // The values are not null after the case expressions, but getBigDecimalOrZero keeps
            // the compareTo calls below from meeting null.
            final BigDecimal compdstartamount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdstartamount"));
            final BigDecimal compdcurramount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdcurramount"));
            final BigDecimal compdcompanount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdcompanount"));
            final BigDecimal compdendamount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("compdendamount"));
            final BigDecimal comdiffAmount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("comdiffAmount"));


            final BigDecimal pdstartamount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdstartamount"));
            final BigDecimal pdcurramount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcurramount"));
            final BigDecimal pdcompanount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcompanount"));
            final BigDecimal pdendamount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdendamount"));
            final BigDecimal diffAmount= BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("diffAmount"));

            // compareTo is used rather than equals, so amounts such as 100.0 and 100.00 count as
            // equal even though their scales differ.
            if (compdstartamount.compareTo(pdstartamount)!=0) {
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",costcenter);
                newEntry.set("costobject",costobject);
                // In every message of this loop, the first amount shown is the datatype "2" value
                // and the second is the datatype "1" value.
                newEntry.set("checkdetail",tipSubStr(String.format(
                        ResManager.loadKDString("不满足期初在产品成本“分项成本合计为【%1$s】=综合成本合计为【%2$s】”。",
                                "CalcDataCheckAction_18", "macc-sca-mservice"),
                        getBigDecimalStr(pdstartamount),getBigDecimalStr(compdstartamount))));
                newEntry.set("seq",seq++);
            }

            if (compdcurramount.compareTo(pdcurramount)!=0) {
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",costcenter);
                newEntry.set("costobject",costobject);
                newEntry.set("checkdetail",tipSubStr(String.format(
                        ResManager.loadKDString("不满足本期投入成本“分项成本合计为【%1$s】=综合成本合计为【%2$s】”。",
                                "CalcDataCheckAction_18", "macc-sca-mservice"),
                        getBigDecimalStr(pdcurramount),getBigDecimalStr(compdcurramount))));
                newEntry.set("seq",seq++);
            }

            if (compdcompanount.compareTo(pdcompanount)!=0) {
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",costcenter);
                newEntry.set("costobject",costobject);
                newEntry.set("checkdetail",tipSubStr(String.format(
                        ResManager.loadKDString("不满足本期完工成本“分项成本合计为【%1$s】=综合成本合计为【%2$s】”。",
                                "CalcDataCheckAction_18", "macc-sca-mservice"),
                        getBigDecimalStr(pdcompanount),getBigDecimalStr(compdcompanount))));
                newEntry.set("seq",seq++);
            }

            if (compdendamount.compareTo(pdendamount)!=0) {
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",costcenter);
                newEntry.set("costobject",costobject);
                newEntry.set("checkdetail",tipSubStr(String.format(
                        ResManager.loadKDString("不满足期末在产品成本“分项成本合计为【%1$s】=综合成本合计为【%2$s】”。",
                                "CalcDataCheckAction_18", "macc-sca-mservice"),
                        getBigDecimalStr(pdendamount),getBigDecimalStr(compdendamount))));
                newEntry.set("seq",seq++);
            }

            if (comdiffAmount.compareTo(diffAmount)!=0) {
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",costcenter);
                newEntry.set("costobject",costobject);
                newEntry.set("checkdetail",tipSubStr(String.format(
                        ResManager.loadKDString("不满足完工结算差异“分项成本合计为【%1$s】=综合成本合计为【%2$s】”。",
                                "CalcDataCheckAction_18", "macc-sca-mservice"),
                        getBigDecimalStr(diffAmount),getBigDecimalStr(comdiffAmount))));
                newEntry.set("seq",seq++);
            }
        }

        // One save writes all entries; the method returns 1 even though the loop decides how many
        // entries each row gets.
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
        return 1;
    }

    /**
     * 包装异常上来的错误文本
     * @param ex Exception
     * @return string
     */
    private String wrapExceptionErrorInfo(final Exception ex) {
        // Builds the text stored with the failed summary record: one message line, then the stack
        // trace.
        final StringBuilder erroStr = new StringBuilder();
        // When the exception has a cause, the cause's message is used; otherwise the exception's
        // own localized message, or an empty string when that is null.
        final String errormsg = (ex.getCause() == null)
                ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
                : ex.getCause().getMessage();
        erroStr.append(errormsg).append('\n');
        // ExceptionUtils.getStackTrace gives the full trace of ex, including its causes, as text.
        erroStr.append(ExceptionUtils.getStackTrace(ex));
        return erroStr.toString();
    }

    /**
     * get 小数文本
     * @param val 数据值
     */
    private String getBigDecimalStr(final BigDecimal val) {
        // A null amount is shown as "0" so the message never contains the text null.
        if (val == null) {
            return "0";
        }
        // stripTrailingZeros drops scale, and toPlainString avoids exponent notation: 12.500
        // becomes "12.5" and 100.00 becomes "100", not "1E+2".
        return val.stripTrailingZeros().toPlainString();
    }

    /**
     * 获取记录id
     */
    private long getItemId(final String curItem, final String detail) {
        // Creates a new task record detail for the check; its id is also used as the id of the
        // saved check detail object.
        final long itemId = getResultManager().getTaskRecorder().createTaskRecordDetail(curItem, null);
        // The status "7" is set as soon as the record is created, because getItemId is called only
        // when differences were confirmed.
        getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "7");
        // Raises the context's count once for each check that reports differences.
        getContext().setCalcCheckRemaindCountAdd();
        // Stores the detail text as the record detail's parameter; the second argument is passed
        // as null.
        getResultManager().getTaskRecorder().upateTaskRecordDetailPara(itemId, detail, null);
        return itemId;
    }

    /**
     * 获取差异类型
     */
    private String getDiffType(final String diffType) {
        // Codes "1" and "2" get their own labels; any other code, including null, falls through to
        // the third label.
        if ("1".equals(diffType)) {
            return ResManager.loadKDString("材料耗用差异", "CalcDataCheckAction_18", "macc-sca-mservice");
        } else if ("2".equals(diffType)) {
            return ResManager.loadKDString("制造费耗用差异", "CalcDataCheckAction_18", "macc-sca-mservice");
        }

        return ResManager.loadKDString("成本更新差异", "CalcDataCheckAction_18", "macc-sca-mservice");
    }

    /**
     * 创建检查结果对象
     * @param itemId 明细id
     * @param curItem 检查项
     * @return DynamicObject
     */
    private DynamicObject createCheckDetailDyn(long itemId, final String curItem) {
        // Builds the header of an sca_checkdetail object in memory; nothing is saved here, the
        // calling check saves it after adding entries.
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
        // Setting the id to itemId links the check detail to the task record detail created by
        // getItemId.
        checkDetail.set("id", itemId);
        checkDetail.set("org", getContext().getInputArgs().getOrgId());
        checkDetail.set("costaccount", getContext().getInputArgs().getCostAccountId());
        checkDetail.set("period", getContext().getInputArgs().getPeriodId());
        checkDetail.set("currency", getContext().getInputArgs().getCurrencyId());
        checkDetail.set("checkitemdesc", curItem);//检查项目
        // The check time is taken when the object is built, not when it is saved.
        checkDetail.set("calcdate", TimeServiceHelper.now());//检查时间
        //成本中心
        if (getContext().getInputArgs().getCostCenterIds() != null
                && !getContext().getInputArgs().getCostCenterIds().isEmpty()) {
            // Cost centers are copied into the multi-value costcenter collection only when the
            // input list is neither null nor empty; each new row gets the id through
            // fbasedataid_id.
            DynamicObjectCollection costcenterDyns = checkDetail.getDynamicObjectCollection("costcenter");
            for (Long costcenter : getContext().getInputArgs().getCostCenterIds()) {
                DynamicObject obj = costcenterDyns.addNew();
                obj.set("fbasedataid_id", costcenter);
            }
        }
        return checkDetail;
    }

    /**
     *
     * @param tip String
     * @return String 截取后的检查点描述
     */
    private String tipSubStr(String tip) {
        // StringUtils.substring keeps the first 250 characters, returns shorter text unchanged,
        // and returns null for a null input.
        return StringUtils.substring(tip, 0, 250);
    }

    /**
     * 按子要素id 关联子要素编码、名称
     */
    private DataSet relaSubElementData(DataSet ds ) {
        // Loads every cad_subelement row with no filter, giving id, number and name for the join.
        final DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_subelement",
                "id, number subelementNo,name subelementName", null, "");
        // The left join on subelement = id keeps every difference row; a row whose subelement has
        // no match gets null number and name. Only the original columns plus the two new ones are
        // kept.
        return ds.leftJoin(subElementDs).on("subelement", "id")
                .select(ds.getRowMeta().getFieldNames(), new String[] { "subelementNo", "subelementName" })
                .finish();
    }

}
