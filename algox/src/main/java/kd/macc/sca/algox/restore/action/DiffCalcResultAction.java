/*
 * Generates the cost-difference calculation result documents for the current period and then
 * recalculates the related balances. When the context is a calculation run and not a difference
 * check, doExecute marks the report entry as being in the result-handling stage. It passes the
 * context's materials to calResult, which wraps the work in task-record bookkeeping.
 * calResultBatchDeal settles which cost objects get result documents, flags those with unallocated
 * differences, and splits the cost objects into batches that run locally or as parallel tasks.
 * calResultDeal builds one AlgoX job per batch that merges several difference sources into result
 * rows and saves them.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffCalcResultParam;
import kd.macc.sca.algox.restore.action.task.DiffCalcResultTaskAction;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffCalcResultCalcFunction;
import kd.macc.sca.algox.restore.function.DiffCalcResultCompDealFunction;
import kd.macc.sca.algox.restore.function.DiffCalcResultSaveFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutTransDiffTypeFunction;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * Relies on the shared context of AbstractDiffCalcAction for the input arguments, the batch sizes
 * and the map from cost object id to result document id, which each step below reads and extends.
 */
public class DiffCalcResultAction extends AbstractDiffCalcAction {
    private static final Log logger = LogFactory.getLog(DiffCalcResultAction.class);

    @Override
    protected void doExecute() {
        // A difference-check run and a non-calculation run both return here before any status
        // change, so neither touches the report entry or the task record.
        if (getContext().isDiffCheck()){
            return;
        }
        if(!getContext().isCalc()){
            return;
        }
        // 进入处理结果阶段
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.handleResult.id);

        // 计算结果
        DiffCalcDataArgs args = getContext().getInputArgs();
        // The full material map is used here, and calResult reads the same map again for the
        // balance recalculation.
        Collection<MaterialCodeDto> allmats = getMaterialCodeMap().values();
        calResult(args, allmats);
    }

    private void calResult(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats) {
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.DEALCALCRESULT.getValue());
        // The new task-record entry starts in state "2"; t1 is later used to set the detail to
        // "4", and t2 becomes the task entry id.
        Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder()
            .saveTaskRecordEntryRtEntryId(curItem, DiffReportItemEnum.DEALCALCRESULT.getValue(), "2", null);
        DebugInfoMsgHandler msgHander = null;

        // The debug handler exists only when a debug column value is set; otherwise null travels
        // down to every logDataSetX call and into any parallel task parameters.
        if (StringUtils.isNotEmpty(getContext().getInputArgs().getDebugColValue())) {
            msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), recorderTuple.t2);
        }

        // The entry id must be on args before the batch step, because args is copied into each
        // parallel task parameter and read by the local calculation.
        args.setTaskEntryId(recorderTuple.t2);

        calResultBatchDeal(args, allmats, msgHander);

        // 重新计算余额
        Set<Long> allmatIds = DiffCalcHelper.getDimMatIdMapFromLvl(getMaterialCodeMap().values());
        CalServiceHelper.recalCalcBalance(args, allmatIds);

        // Clearing the report entry, closing the task detail as "4" and advancing overall progress
        // to step 8 happen only on success; an exception from the batch step skips all three.
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.handleResult.id);
        getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.DEALCALCRESULT.getValue(),
            "4", recorderTuple.t1, null);

        updateTaskRecordProcess(8, "2");
    }

    /**
     * Chooses the cost-object range, then runs calResultDeal either once, once per local batch, or
     * once per parallel task.
     */
    protected void calResultBatchDeal(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats, DebugInfoMsgHandler msgHander) {
        Set<Long> costobjectRangeIds = null;
        // Without a material filter, the range comes from the calc-result cost objects, and result
        // document ids for them are generated into the context map. With a filter, only cost
        // objects already in that map are processed.
        if(!args.isSpecifyMatCalc()){
            // 直接处理的成本对象，作为差异计算结果单的成本对象
            DataSet calcResultCostObjectDs = DiffCalcDataInputFactory.getCalcResultCostobjectDs(args);
            costobjectRangeIds = ScaCalcHelper.getLongIdSetFromDs(calcResultCostObjectDs, "costobject", false);
            DiffCalcHelper.generateCostobjectDiffCalcResult(args, getContext().getCostobjectDiffCalcResultIdMap(), costobjectRangeIds, null);
            // Merging the map's keys adds cost objects that already had a result document but were
            // not in the dataset just read.
            costobjectRangeIds.addAll(getContext().getCostobjectDiffCalcResultIdMap().keySet());
        }else{
            // A new set is built because the map's key set is a live view; the range must not
            // share it with the map.
            costobjectRangeIds = new HashSet<>(getContext().getCostobjectDiffCalcResultIdMap().keySet());
        }
        // This runs before any batch is calculated and uses the result ids already present in the
        // context map.
        updateUnAllocDiffToCalcresult(args.getUnAllocDiffCostobjectIds());
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(allmats);
        int batchSize = getContext().getDiffCalcResultBatchSize();
        // Splitting starts only when the range is larger than the configured batch size; otherwise
        // everything goes through one calResultDeal call with batch index 1.
        if(costobjectRangeIds.size() > batchSize) {
            batchSize = getBatchAvgSize(batchSize, costobjectRangeIds.size());
            List<Long> costobjectIds = new ArrayList<>(costobjectRangeIds);
            // Shuffling spreads the cost objects randomly across batches. Lists.partition then
            // cuts consecutive chunks, so the last one may be short. For example, 1000 ids with a
            // size of 300 give chunks of 300, 300, 300 and 100.
            Collections.shuffle(costobjectIds);
            List<List<Long>> splitLists = Lists.partition(costobjectIds, batchSize);
            logger.info("差异分摊生成计算结果单开始，共{}个成本对象数量，每批{}个，共{}批,", costobjectRangeIds.size(), batchSize, splitLists.size());

            // 并行且非指定物料计算时，分批发送并行任务；否则本地逐批计算
            if(args.getParallel() && !args.isSpecifyMatCalc()){
                // 大于配置阈值，启用流式并行计算
                int batchIndex = 0;
                // paramIds follows the order of splitLists, while paramDyns collects the parameter
                // objects that genParParamDynId fills so they can be saved together.
                List<Long> paramIds = new ArrayList<>(10);
                List<DynamicObject> paramDyns = new ArrayList<>(10);
                for(List<Long> list: splitLists){
                    batchIndex += 1;
                    DiffCalcResultParam params = new DiffCalcResultParam();
                    params.setArgs(args);
                    params.setBatchExecuteSize(getContext().getBatchExecuteSize());
                    params.setCostobjectIds(list);
                    params.setMsgHander(msgHander);
                    params.setCurCalMatIds(curCalMatIds);
                    // Every task receives the same context map, so all batches write against the
                    // result ids generated above.
                    params.setCostobjectDiffCalcResultIdMap(getContext().getCostobjectDiffCalcResultIdMap());
                    params.setBatchIndex(batchIndex);
                    paramIds.add(genParParamDynId("diffcalcresult", params, paramDyns));
                }
                // All parameter objects are saved in one call before any task is sent, so a task
                // can load its parameters by id.
                SaveServiceHelper.save(paramDyns.toArray(new DynamicObject[0]));

                String taskName = ResManager.loadKDString("差异分摊-生成计算结果单", "CalcPartitionTaskAction_0", "macc-sca-mservice");
                Set<String> taskIds = new HashSet<>(16);
                // The counter restarts so that each sent task carries the same batch index as the
                // parameter built for it.
                batchIndex = 0;
                for(Long paramId: paramIds){
                    batchIndex += 1;
                    taskIds.add(sendTask(taskName, paramId, splitLists.size(), batchIndex, DiffCalcResultTaskAction.class.getName()));
                }
                // Execution blocks here until the sent tasks are finished, which keeps the balance
                // recalculation after the parallel work.
                waitTaskExecute(taskName, taskIds, paramIds);
            }else{
                // 未启用并行，本地逐批计算
                int batchIndex = 0;
                for(List<Long> list: splitLists){
                    batchIndex += 1;
                    // Each partition view is copied into its own list before being passed on as
                    // the cost-object range.
                    calResultDeal(args, curCalMatIds, new ArrayList<>(list), msgHander, batchIndex);
                }
            }
        }else{
            // 不超过配置阈值，启用单一节点计算
            calResultDeal(args, curCalMatIds, costobjectRangeIds, msgHander, 1);
        }

    }

    /**
     * Cost object ids that have no result document in the context map are skipped. The rest are
     * updated in chunks of the batch execute size. An empty input therefore runs no SQL at all.
     */
    private void updateUnAllocDiffToCalcresult(Set<Long> costobjectIds) {
        Map<Long, Long> diffCalcResultIds = getContext().getCostobjectDiffCalcResultIdMap();
        List<Long> calcResultIds = Lists.newArrayListWithExpectedSize(costobjectIds.size());
        for(Long id: costobjectIds){
            Long resultId = diffCalcResultIds.get(id);
            if(resultId != null){
                calcResultIds.add(resultId);
            }
        }
        logger.info("更新未分摊差异标识的计算结果单数量：{}", calcResultIds.size());
        if(!calcResultIds.isEmpty()) {
            List<List<Long>> splitLists = Lists.partition(calcResultIds, getContext().getBatchExecuteSize());
            for (List<Long> spids : splitLists) {
                // 分段执行SQL
                String sql = String.format("update t_sca_diffcalcresult set fisunallocdiff = '1' where fid in (%s)", getUpdateInSql(spids));
                // The sharding hint restricts the update to the current period's shard.
                // try-with-resources closes the hint after each statement so it does not leak into
                // later SQL.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
                        new HintCondition[]{new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId())})) {
                    executeBatch(sql);
                }
            }
        }
    }

    /**
     * Returns a comma-separated id list. For example, [5, 7] builds ",5,7", and substring(1)
     * yields "5,7". A null or empty list returns "0", so the IN clause is still valid.
     */
    private String getUpdateInSql(List<Long> ids){
        if(ids==null || ids.isEmpty()){
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for(Long costcenter:ids){
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    /**
     * 根据计算结果单、上期差异结果单、下阶差异等数据 生成差异计算结果单
     * @param args 计算参数
     * @param allmatIds 物料ID
     * @param costobjectRangeIds 成本对象ID
     * @param msgHander 调试信息处理
     * @param batchIndex 批次号
     */
    public void calResultDeal(DiffCalcDataArgs args, Set<Long> allmatIds, Collection<Long> costobjectRangeIds, DebugInfoMsgHandler msgHander, int batchIndex){
        long start = System.currentTimeMillis();
        // Six inputs are read for the same cost-object range, except the material input, which is
        // filtered by the material ids. The logged time covers only building these inputs.
        OrmInput calcResultCompDs = DiffCalcDataInputFactory.getCalcResultCompDs(args, "1", costobjectRangeIds);
        OrmInput calcResultSumDs = DiffCalcDataInputFactory.getCalcResultSumDs(args, costobjectRangeIds);
        OrmInput calcResultUnabsoubDs = DiffCalcDataInputFactory.getCalcResultUnabsoubDs(args, costobjectRangeIds);
        OrmInput preDiffCalcResultCompDs = DiffCalcDataInputFactory.getPreDiffCalcResultCompDs(args, costobjectRangeIds);
        OrmInput diffCalcResultSubDs = DiffCalcDataInputFactory.getDiffCalcResultSubDs(args, costobjectRangeIds);
        OrmInput materialBUnitDs = DiffCalcDataInputFactory.getMaterialDs(allmatIds);
        logger.info("差异分摊-计算结果生成-第{}层准备数据耗时：{}", batchIndex, (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        // The transformations below are declared on this session and run when commit is called at
        // the end of the method.
        JobSession session = AlgoX.createSession("DiffCalcAction-calcResult");
        DataSetX calcResultCompDsX = session.fromInput(calcResultCompDs);
        DataSetX diffCalcResultSubDsX = session.fromInput(diffCalcResultSubDs);
        DataSetX calcResultUnabsoubDsX = session.fromInput(calcResultUnabsoubDs);
        DataSetX preDiffCalcResultCompDsX = session.fromInput(preDiffCalcResultCompDs);
        DataSetX calcResultSumDsX = session.fromInput(calcResultSumDs);
        DataSetX materialBUnitDsX = session.fromInput(materialBUnitDs);

        //======Debug-Info : 标准成本差异======
        calcResultCompDsX = logDataSetX(calcResultCompDsX, ResManager.loadKDString("计算结果单-标准成本差异:", "ActCalcAction_176", "macc-aca-algox"), msgHander);
        //======Debug-Info : 汇总行数据======
        calcResultSumDsX = logDataSetX(calcResultSumDsX, ResManager.loadKDString("计算结果单-汇总行数据:", "ActCalcAction_176", "macc-aca-algox"), msgHander);
        //======Debug-Info : 未吸收差异======
        calcResultUnabsoubDsX = logDataSetX(calcResultUnabsoubDsX, ResManager.loadKDString("计算结果单-未吸收差异数据:", "ActCalcAction_176", "macc-aca-algox"), msgHander);
        //======Debug-Info : 前期差异======
        preDiffCalcResultCompDsX = logDataSetX(preDiffCalcResultCompDsX, ResManager.loadKDString("上一期的差异结果单数据（获取累计数据，和上期期末）:", "ActCalcAction_176", "macc-aca-algox"), msgHander);
        //======Debug-Info : 本期差异======
        diffCalcResultSubDsX = logDataSetX(diffCalcResultSubDsX, ResManager.loadKDString("本期差异结果单的下阶差异:", "ActCalcAction_176", "macc-aca-algox"), msgHander);

        // 转换差异类型
        calcResultCompDsX = calcResultCompDsX.map(new DiffTransOutTransDiffTypeFunction());

        // 下阶差异表每条数据，按默认子要素求和
        diffCalcResultSubDsX = DataSetXHelper.groupBySum(diffCalcResultSubDsX,
            new String[]{"costobject", "relacostobject",
                "material", "auxpty",
                "mversion", "keycol",
                    "keycolid",
                    "element", "subelement"},
            DiffCalcHelper.stringArrUnion(
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"),
                    DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"),
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));
        //======Debug-Info : 下阶差异按默认子要素求和======
        diffCalcResultSubDsX = logDataSetX(diffCalcResultSubDsX, ResManager.loadKDString("下阶差异按默认子要素求和:", "DiffCalcResultAction_5", "macc-sca-algox"), msgHander);

        // These columns are added before grouping, so the group function works on rows that
        // already carry them.
        calcResultCompDsX = DataSetXHelper.addBigDecimalFields(calcResultCompDsX, new String[]{"startdiffqty",
            "startmadediff", "startmadeupamt",
            "compdiffqty", "compmadediff",
            "compmadeupamt", "enddiffqty",
            "endmadediff", "endmadeupamt"});
        // Grouping uses the same nine dimension fields as the final summation, and
        // DiffCalcResultCompDealFunction reduces each group.
        calcResultCompDsX = calcResultCompDsX.groupBy(
                new String[]{"costobject", "relacostobject",
                    "element", "subelement", "material", "mversion",
                    "auxpty", "keycol",
                    "keycolid"})
            .reduceGroup(new DiffCalcResultCompDealFunction());
        //======Debug-Info : 计算结果单综合差异======
        calcResultCompDsX = logDataSetX(calcResultCompDsX, ResManager.loadKDString("处理计算结果单的综合差异数据:", "DiffCalcResultAction_6", "macc-sca-algox"), msgHander);

        // Only the dimensions, the quantity and amount pairs and the nine difference columns are
        // kept before unioning with other sources.
        DataSetX resultDsX = calcResultCompDsX.select(new String[]{
                        "costobject", "relacostobject",
                        "element", "subelement", "material", "mversion",
                        "auxpty", "keycol",
                        "keycolid",
                        "startqty",
                        "startamt",
                        "currqty",
                        "curramt",
                        "compqty",
                        "compamt",
                        "endqty",
                        "endamt",
                        "totalqty",
                        "totalamt",
                        "startdiffqty", "startmadediff",
                        "startmadeupamt", "compdiffqty",
                        "compmadediff", "compmadeupamt",
                        "enddiffqty", "endmadediff",
                        "endmadeupamt"
                    });
        // The unjoined-difference amount columns are added ahead of the union with the unabsorbed
        // data.
        String[] fieldNires = new String[]{"endunjoindiffamt", "compunjoindiffamt", "currunjoindiffamt", "startunjoindiffamt"};
        resultDsX = DataSetXHelper.addBigDecimalFields(resultDsX, fieldNires);

        // 处理未吸收差异数据，材料以外的不需要下转为物料，直接汇总到对应成本对象
        calcResultUnabsoubDsX = calcResultUnabsoubDsX.map(new MapFunction(){
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                String elementType = row.getString(sourceRowMeta.getFieldIndex("elementType"));
                if(!"005".equals(elementType)){
                    row.set(sourceRowMeta.getFieldIndex("material"), 0L);
                }
                return row;
            }});

        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, calcResultUnabsoubDsX);

        // The remaining difference, standard-cost and actual-cost columns are added before the
        // union with the lower-level difference data.
        fieldNires = new String[]{"startstdcostupamt",
            "startorddiff", "startinvoicediff",
            "startfeediff",
            "startotherdiff", "startfalldiff",
            "startreservediffx",
            "startreservediffw", "startreservediffy",
            "totaldiffqty",
            "totalmadediff", "totalmadeupamt", "totalunjoindiffamt",
                "totalstdcostupamt",
            "totalorddiff", "totalinvoicediff",
            "totalfeediff", "totalotherdiff", "totalfalldiff",
            "totalreservediffx",
            "totalreservediffw", "totalreservediffy",
            "currdiffqty",
            "currmadediff", "currmadeupamt", "currstdcostupamt",
                "currorddiff",
            "currinvoicediff", "currfeediff",
            "currotherdiff", "currfalldiff",
            "currreservediffx",
            "currreservediffw", "currreservediffy",
            "compstdcostupamt",
            "comporddiff", "compinvoicediff",
            "compfeediff",
            "compotherdiff", "compfalldiff",
            "compreservediffx",
            "compreservediffw", "compreservediffy",
            "endstdcostupamt",
            "endorddiff", "endinvoicediff",
            "endfeediff", "endotherdiff", "endfalldiff",
            "endreservediffx",
            "endreservediffw", "endreservediffy",
            "startactcostupamt", "curractcostupamt", "compactcostupamt",
            "endactcostupamt", "totalactcostupamt"};
        resultDsX = DataSetXHelper.addBigDecimalFields(resultDsX, fieldNires);
        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, diffCalcResultSubDsX);

        // 合并上期差异结果单数据后按维度汇总
        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, preDiffCalcResultCompDsX);
        resultDsX = DataSetXHelper.groupBySum(resultDsX,
                new String[]{"costobject", "relacostobject",
                    "element", "subelement", "material", "mversion",
                    "auxpty", "keycol",
                    "keycolid"},
                DiffCalcHelper.stringArrUnion(
                    new String[]{"startqty", "startamt",
                        "currqty", "curramt",
                        "compqty", "compamt",
                        "endqty", "endamt",
                        "totalqty", "totalamt",
                        "startactcostupamt", "curractcostupamt",
                        "compactcostupamt", "endactcostupamt", "totalactcostupamt"
                    },
                    DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"),
                    DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"),
                    DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                    DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end"),
                    DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")));

        //======Debug-Info : 汇总差异数据======
        resultDsX = logDataSetX(resultDsX, ResManager.loadKDString("汇总差异数据:", "DiffCalcResultAction_7", "macc-sca-algox"), msgHander);

        // Type "1" is set before the summary rows are unioned in, so these rows receive that value
        // at this step and the summary rows do not.
        resultDsX = resultDsX.addFields(new Field[]{new Field("type", DataType.StringType)}, new Object[]{"1"});
        // 合并计算汇总行
        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, calcResultSumDsX);

        // The left join keeps every row, including rows whose material has no match, and adds
        // baseunit next to the original fields.
        resultDsX = resultDsX.leftJoin(materialBUnitDsX).on("material", "id")
            // 保留原字段并带出物料基本单位
            .select(resultDsX.getRowMeta().getFieldNames(), new String[]{"baseunit"});
        // batchgroupId starts at 0 and is the key the save step groups on after the
        // per-cost-object calculation.
        resultDsX = resultDsX.addFields(new Field[]{new Field("batchgroupId", DataType.IntegerType)}, new Object[]{0});

        // 按成本对象分组计算，分组大小为成本对象数量/50，最小16
        int batchSize = costobjectRangeIds.size()/50;
        if(batchSize < 16){
            batchSize = 16;
        }
        resultDsX = resultDsX.groupBy(new String[]{"costobject"}).reduceGroup(new DiffCalcResultCalcFunction(batchSize));

        //======Debug-Info : 计算实际成本和综合行差异数据======
        resultDsX = logDataSetX(resultDsX, ResManager.loadKDString("计算实际成本和综合行差异数据:", "ActCalcAction_176", "macc-aca-algox"), msgHander);

        // The save function receives the id map, the period, the execute batch size and the amount
        // precision, and it does the writing inside the reduce.
        resultDsX = resultDsX.groupBy(new String[]{"batchgroupId"}).reduceGroup(new DiffCalcResultSaveFunction(getContext().getCostobjectDiffCalcResultIdMap(), args.getPeriodId(), getContext().getBatchExecuteSize(), args.getAmtPrecision()));
        // The output is discarded because the rows are saved inside the reduce step, and the job
        // still needs an output before commit.
        resultDsX.output(new IgnoreOutput());
        try {
            // 超过2小时未完成则抛出异常
            session.commit(2, TimeUnit.HOURS);
            logger.info("差异分摊-计算结果生成-第{}层algox处理耗时：{}", batchIndex, (System.currentTimeMillis() - start));
        }catch (Exception e){
            logger.error("差异分摊-生成计算结果单出错：", e);
            throw e;
        }
    }
}
