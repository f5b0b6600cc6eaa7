/*
 * Runs the calculation steps for each batch of cost objects of one production organization.
 * executeBatch splits the shared progress among batches, builds a new SingleBatchContext and
 * SingleBatchResultManager for each batch, and calls execute, which reaches doExecute. doExecute
 * loads existing calc result bills into the batch header map and adds material allocation rows to
 * it, then runs fee, save and closing steps that differ between finish and period-end calculation.
 * Sub-actions receive this batch's context and result manager through runAction, and steps wrapped
 * in runStep are recorded on the task record only outside concurrent mode.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CostConfirmBillHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcHelper;
import kd.macc.sca.algox.wip.WipCalcStep;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * <p>功能描述：执行一个生产组织的各批次</p>
 * 完工结算每批：清理计算结果、材料分配、吸收制造费用（资源价目生成吸收费用成本单后取数）、保存、
 * 完工计算、价差分摊、成本确认单；
 * 期末计算每批：清理计算结果、材料分配、在产品制造吸收费用计算、吸收制造费用、保存、材料结转、
 * 采购价差分配、成本中心未吸收费用计算
 */
public class CalcExcuteAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(CalcExcuteAction.class);

    /**
     * @param batchParamArr [已分配的进度, 每批的进度]，各生产组织共用
     */
    public void executeBatch(List<List<Object>> batches, Long manuOrgId, int batchCount, int batchSize,
            CostCalcContext context, CostCalcResultManager resultManager, Float[] batchParamArr) {
        for (int i = 0; i < batches.size(); i++) {
            Set<Long> costObjectIds = new HashSet<>(batches.get(i).size());
            // Each id is converted through toString, so Long, Integer or numeric String ids all
            // become Long.
            batches.get(i).forEach(id -> costObjectIds.add(Long.valueOf(id.toString())));
            // batchParamArr[0] is a running float total, and each batch gets the whole-number
            // amount it adds. Example with a share of 44.5: batch 1 moves the total from 0 to 44.5
            // and gets 44; batch 2 moves it from 44.5 to 89.0 and gets 89 - 44 = 45. The
            // truncation left by one batch is therefore made up by a later one.
            float usedProcess = batchParamArr[0];
            batchParamArr[0] = usedProcess + batchParamArr[1];
            int batchProcess = (int) batchParamArr[0].floatValue() - (int) usedProcess;
            // This counter runs across all organizations, while i + 1 below is the batch's
            // position within this organization.
            context.setCurrentBatch(context.getCurrentBatch() + 1);
            logger.info(String.format("分批计算：生产组织-%1$s，第 %2$s / %3$s 批，%4$s 张（每批最多 %5$s 张）", manuOrgId, i + 1,
                    batchCount, costObjectIds.size(), batchSize));
            setSingleBatchContext(new SingleBatchContext(context, i + 1, batchCount, costObjectIds, batchProcess));
            // A new result manager for each batch keeps one batch's headers out of the next;
            // execute then runs doExecute with these two objects.
            setSingleBatchResultManager(new SingleBatchResultManager(resultManager));
            execute();
        }
    }

    @Override
    protected void doExecute() {
        boolean isFinish = getContext().isFinishCalc();
        CalcDataArgs wipArgs = getContext().getOldVerInputArgs();
        // The old-version argument object is reused across batches, so its cost object set is
        // replaced with a copy of this batch's ids before any step runs.
        wipArgs.setCostObjects(new HashSet<>(getSingleBatchContext().getCostObjectIds()));

        // Loading must come first because it fills the header map that addMatAllocRows extends
        // with computeIfAbsent. A cost object that already has a bill then reuses that header
        // instead of getting a second one.
        runStep(FinshCalcCheck.CALCTASKCLEARCALCRES, this::loadCalcResults);
        runAction(new MatAllocAction());
        addMatAllocRows();
        // In finish calculation the fee step runs without its own task record entry; in period-end
        // calculation it is recorded under its own task id.
        if (isFinish) {
            WipCalcStep.MFG_FEE.run(wipArgs);
        } else {
            runStep(TaskHelper.PDENDENTRY_MFGCALC_TASKID, () -> WipCalcStep.MFG_FEE.run(wipArgs));
        }
        runAction(new MfgFeeCalcAction());
        // Saving runs after every row has been added to the headers and before the closing steps,
        // which receive only wipArgs.
        runAction(new SaveCalcResultAction());
        if (isFinish) {
            runStep(FinshCalcCheck.CALCTASKTOTALFINISHFEE, () -> WipCalcStep.MAT_FINAL.run(wipArgs));
            runStep(FinshCalcCheck.CALCTASKTOTALCALCRESULT, () -> WipCalcStep.PRICE_DIFF_DISPATCH.run(wipArgs));
            runStep(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, () -> CostConfirmBillHelper.genBillData(wipArgs));
        } else {
            runStep(TaskHelper.PDENDENTRY_MATCALC_TASKID, () -> WipCalcStep.MAT_FINAL.run(wipArgs));
            runStep(TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID, () -> WipCalcStep.PURCH_DIFF_ALLOC.run(wipArgs));
            runStep(TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, () -> {
                WipCalcStep.MFG_UNABSORB_FEE.run(wipArgs);
                // Counting happens inside the cost-center step, right after the unabsorbed fee
                // calculation, so the count belongs to that step's recorded run.
                countCostObjects("sca_unabsorbdiff", getResultManager().getUnAbsorbCoCounts());
            });
        }
        // 并行时由分批计算统一读取
        if (!getContext().getIsConcurrency()) {
            // countCostObjects merges into the run-wide map, so the totals grow batch by batch.
            countCostObjects("sca_calcresult", getResultManager().getSuccessCoCounts());
        }
    }

    /**
     * Hands this batch's context and result manager to the sub-action before execute, so the
     * sub-action works on the same header map as this action.
     */
    private void runAction(AbstractSingleBatchAction action) {
        action.setSingleBatchContext(getSingleBatchContext());
        action.setSingleBatchResultManager(getSingleBatchResultManager());
        action.execute();
    }

    /**
     * 执行一个步骤，非并行时登记步骤状态与进度
     */
    private void runStep(Long detailTaskConfigId, Runnable step) {
        boolean record = !getContext().getIsConcurrency();
        if (record) {
            // The detail is set to "2" before the step and to "4" after it. Nothing here catches
            // exceptions, so if the step throws, the detail stays at "2" and the exception
            // propagates.
            upateTaskRecordDetail(detailTaskConfigId, "2");
        }
        step.run();
        if (record) {
            upateTaskRecordProcess(detailTaskConfigId, "2");
            upateTaskRecordDetail(detailTaskConfigId, "4");
        }
    }

    /**
     * 读取本批已有的计算结果单：删除上次生成的分录（材料计算类型的材料、完工计算分录，制造费用计算类型、
     * 数据类型 3 的吸收费用分录），由本次的材料分配、吸收制造费用重新生成；单据头交给本批继续使用
     */
    private void loadCalcResults() {
        List<QFilter> filters = batchFilters("costobject");
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("sca_calcresult", filters.toArray(new QFilter[0]), null, -1);
        // With no existing bills the map stays empty, and addMatAllocRows creates new headers as
        // needed.
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("sca_calcresult"));
        for (DynamicObject calcResult : calcResults) {
            DynamicObjectCollection entrys = calcResult.getDynamicObjectCollection("entryentity");
            // Both calls modify the loaded objects in place, and the save below persists those
            // removals before the new rows are generated.
            CalcHelper.clearSpecialEntry(entrys, getContext().getInputArgs().getMatCalType(), null);
            CalcHelper.clearSpecialEntry(entrys, getContext().getInputArgs().getMfgCalType(), "3");
            // The header copies only id, bill number and dimensions; the remaining entries are not
            // carried over.
            CalcResultHeader header = new CalcResultHeader();
            header.setId(calcResult.getLong("id"));
            header.setBillNo(calcResult.getString("billno"));
            header.setOrg(calcResult.getLong("org.id"));
            header.setCostAccount(calcResult.getLong("costaccount.id"));
            header.setCostCenter(calcResult.getLong("costcenter.id"));
            header.setCurrency(calcResult.getLong("currency.id"));
            header.setPeriod(calcResult.getLong("period.id"));
            header.setCostObject(calcResult.getLong("costobject.id"));
            header.setBizDate(calcResult.getDate("bizdate"));
            header.setBillStatus(calcResult.getString("billstatus"));
            header.setBizStatus(calcResult.getString("bizstatus"));
            // The map is keyed by cost object, so if two bills share a cost object, the later one
            // replaces the earlier one in the map.
            getSingleBatchResultManager().getCalcResults().put(header.getCostObject(), header);
        }
        // This save persists the removed entries immediately, even if a later step of the batch
        // fails.
        SaveServiceHelper.save(calcResults);
        logger.info(String.format(ResManager.loadKDString("清理计算结果：%s 张", "CalcExcuteAction_0", "macc-sca-mservice"),
                calcResults.length));
    }

    /**
     * 材料分配：本期已分配的材料耗用分配单按成本核算对象、材料、成本要素汇总，生成材料计算类型的本期投入分录
     * （综合、分项各一行），完工计算以此为本期材料
     */
    private void addMatAllocRows() {
        CostCalcArgs args = getContext().getInputArgs();
        // The list is mutable, so the app and allocation status conditions are appended to the
        // period and cost object filters.
        List<QFilter> filters = batchFilters("entryentity.costobejctentry");
        filters.add(new QFilter("appnum", "=", "sca"));
        filters.add(new QFilter("allocstatus", "=", "2"));
        String fields = "material,entryentity.costobejctentry costobject,entryentity.costobejctentry.costcenter costcenter,"
                + "entryentity.elemententry element,entryentity.subelemententry subelement,entryentity.qty qty,"
                + "entryentity.amount amount";
        // Grouping sums qty and amount per material, cost object, cost center, element and
        // subelement. For example, two lines of 3 and 7 units under the same key become one row of
        // 10.
        DataSet matAllocs = QueryServiceHelper.queryDataSet(getAlgoKey("addMatAllocRows"), "sca_matalloc", fields,
                filters.toArray(new QFilter[0]), null)
                .groupBy(new String[] { "material", "costobject", "costcenter", "element", "subelement" })
                .sum("qty").sum("amount").finish();
        Map<Long, CalcResultHeader> calcResults = getSingleBatchResultManager().getCalcResults();
        for (Row row : matAllocs) {
            Long costObjectId = row.getLong("costobject");
            // A header is created only for a cost object that has no loaded bill, using the cost
            // center of its first grouped row; later rows for that cost object reuse the same
            // header.
            CalcResultHeader header = calcResults.computeIfAbsent(costObjectId, id -> newHeader(id, row.getLong("costcenter")));
            // Both data types receive identical quantities and amounts, so each grouped row adds
            // two entries to the header.
            for (String dataType : new String[] { "1", "2" }) {
                CalcResultEntryRow entryRow = header.addNew();
                entryRow.setCalType(args.getMatCalType());
                entryRow.setDataType(dataType);
                entryRow.setDiffType("1");
                entryRow.setCostObject(costObjectId);
                entryRow.setMaterial(row.getLong("material"));
                entryRow.setElement(row.getLong("element"));
                entryRow.setSubElement(row.getLong("subelement"));
                entryRow.setPdCurrQty(row.getBigDecimal("qty"));
                entryRow.setPdCurrAmount(row.getBigDecimal("amount"));
            }
        }
    }

    /**
     * Builds a header for a cost object without an existing bill: a new global id, a bill number
     * of "NO." followed by that id, org, account, currency and period from the input args, and
     * both statuses set to "A".
     */
    private CalcResultHeader newHeader(Long costObjectId, Long costCenterId) {
        CostCalcArgs args = getContext().getInputArgs();
        CalcResultHeader header = new CalcResultHeader();
        header.setId(DBServiceHelper.genGlobalLongId());
        header.setBillNo("NO." + header.getId());
        header.setOrg(args.getOrgId());
        header.setCostAccount(args.getCostAccountId());
        header.setCostCenter(costCenterId);
        header.setCurrency(args.getCurrencyId());
        header.setPeriod(args.getPeriodId());
        header.setCostObject(costObjectId);
        header.setBizDate(TimeUtils.compareToEndDate(args.getEndDate()));
        header.setBillStatus("A");
        header.setBizStatus("A");
        return header;
    }

    /** 本期本成本账簿、本批成本核算对象的取数条件 */
    private List<QFilter> batchFilters(String costObjectField) {
        List<QFilter> filters = new ArrayList<>(6);
        // The period filter builder appends its conditions to the list before the cost object
        // condition is added.
        getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
        // The caller names the field that holds the cost object in its entity, e.g. "costobject"
        // on result bills or "entryentity.costobejctentry" on allocation bills.
        filters.add(new QFilter(costObjectField, "in", getSingleBatchContext().getCostObjectIds()));
        return filters;
    }

    /**
     * 按成本中心累计本批有单据的成本核算对象数
     */
    private void countCostObjects(String entity, Map<Long, Integer> counts) {
        List<QFilter> filters = batchFilters("costobject");
        Map<Long, Set<Long>> costObjects = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "costcenter,costobject", filters.toArray(new QFilter[0]))) {
            // Cost objects are collected in a set per cost center, so a cost object with several
            // rows counts once per call.
            costObjects.computeIfAbsent(row.getLong("costcenter"), k -> new HashSet<>()).add(row.getLong("costobject"));
        }
        // merge adds this batch's count to the running total: 3 from one batch plus 2 from the
        // next gives 5.
        costObjects.forEach((costCenter, ids) -> counts.merge(costCenter, ids.size(), Integer::sum));
    }
}
