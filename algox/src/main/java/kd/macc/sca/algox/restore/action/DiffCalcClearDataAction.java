/*
 * Clears the results of an earlier difference calculation before a new run. doExecute stops early
 * for difference checks or when no calculation is configured. For a specified-material
 * recalculation it first fills the context's cost-object-to-result-bill map, which clearDataDeal
 * later reads, so that order must hold. clearData wraps clearDataDeal with task-record status
 * updates and report-entry resets. A full run expires every matching result and allocation bill,
 * while a recalculation deletes the entry rows of existing result bills, re-points them to the
 * current report and expires only the matching allocation bills.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

public class DiffCalcClearDataAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(DiffCalcClearDataAction.class);

    private static final String ALGOKEY_PRE = "DiffCalc-";

    @Override
    protected void doExecute() {
        // In difference-check mode nothing is cleared or recorded.
        if (getContext().isDiffCheck()) {
            return;
        }

        if (!getContext().isCalc()) {  //未配置执行内容
            return;
        }

        // 设置差异核算单据生成过程记录 - 方案
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.clearResult.id);

        DiffCalcDataArgs args = getContext().getInputArgs();
        // Fails before any deletion when a specified-material run has no low-level-code materials,
        // so a recalculation never clears data for an empty scope.
        if (getMaterialCodeMap().isEmpty() && args.isSpecifyMatCalc()) {
            throw new KDBizException(ResManager.loadKDString("指定物料计算时低阶码层级物料为空，退出计算。",
                    "DiffCalcClearDataAction_0", "macc-sca-algox"));
        }

        Collection<MaterialCodeDto> allmats = getMaterialCodeMap().values();
        if (args.isSpecifyMatCalc()) {  //重算时，查找本次待计算范围的成本核算单上已有的计算结果单
            Map<Long, Long> costobjectDiffCalcResultIdMap = getContext().getCostobjectDiffCalcResultIdMap();

            // Only plain material ids are used here; the join below narrows the rows further when
            // extra material dimensions apply.
            Set<Long> allmatIds = DiffCalcHelper.getDimMatIdMapFromLvl(allmats);  //没有多维度过滤下，不用字符字段辅助
            DataSet curDiffResultDs = DiffCalcDataInputFactory.getCurDiffCalcResult(args, allmatIds);

            if (getContext().isContainsMaterialOtherDim()){
                DataSet matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
                curDiffResultDs = DiffCalcHelper.joinDimMatDsToFilterDs(curDiffResultDs, matDimDs, getContext().getDiffMatLvlDim());
            }

            // put overwrites existing keys, so if two result rows share a cost object the id read
            // last is kept.
            for (Row row : curDiffResultDs) {
                costobjectDiffCalcResultIdMap.put(row.getLong("costobject"), row.getLong("id"));
            }
        }

        clearData(args, allmats);
    }

    /**
     * Writes status "2" before and "4" after clearDataDeal, so an exception there leaves the clear
     * step recorded at "2" and skips the report-entry resets and the step-5 progress update.
     */
    private void clearData(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats) {

        // 记录日志：2 - 清理之前数据开始
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CLEARPREDATA.getValue());
        getResultManager().getTaskRecorder()
                .saveTaskRecordEntry(curItem, DiffReportItemEnum.CLEARPREDATA.getValue(), "2");

        clearDataDeal(args, allmats);

        // 设置差异核算单据生成过程记录 - 方案
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.clearResult.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.unProduceMatCalc.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.createDiffColl.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.createDiffAlloc.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.createDiffTransfer.id);

        // 记录日志：4 - 清理之前数据结束
        getResultManager().getTaskRecorder()
                .upateTaskRecordDetail(DiffReportItemEnum.CLEARPREDATA.getValue(), "4");

        // 记录日志：5 - 差异计算开始
        updateTaskRecordProcess(5, "2");
    }

    /**
     * Both branches first delete the cost adjustment bills for the material ids, then clear result
     * data according to whether this is a full run or a recalculation.
     */
    private void clearDataDeal(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats) {
        Set<Long> allmatIds = DiffCalcHelper.getDimMatIdMapFromLvl(allmats);  //没有多维度过滤下，不用字符字段辅助
        long time = System.currentTimeMillis();
        CalServiceHelper.deleteCalDiffBillsV2(args, allmatIds);
        logger.info("删除存货核算的成本调整单数据耗时：{}", System.currentTimeMillis() - time);

        time = System.currentTimeMillis();
        // Full run: result bills and allocation bills for the whole org, cost account and period
        // are expired rather than deleted.
        if (!args.isSpecifyMatCalc()) { //全部物料计算，清理已有数据
            expireExistsCalcResult(args, "sca_diffcalcresult", "t_sca_diffcalcresult", allmats);

            expireExistsCalcResult(args, "sca_purchdiffalloc", "t_sca_purchdiffalloc", allmats);
            logger.info("失效差异分配单和差异计算结果单耗时：{}", System.currentTimeMillis() - time);
        }else {  //重算，更新已有结果单到明细

            // Reads the map filled in doExecute; when it is empty, no entry rows are deleted and
            // no report id is updated.
            List<Long> calcResultIds = new ArrayList<>(getContext().getCostobjectDiffCalcResultIdMap().values());
            if (!calcResultIds.isEmpty()) {
                // One builder is reused across batches: each batch resets it, prefixes every id
                // with a comma and drops the first one, e.g. ids [5, 7] give ",5,7" and then
                // "5,7".
                StringBuilder billIds = new StringBuilder();
                //先清理成本核算单分录和差异核算单子表
                Lists.partition(calcResultIds, getContext().getBatchExecuteSize()).forEach(list -> {
                    billIds.setLength(0);
                    for (Long billId : list) {
                        billIds.append(",").append(billId);
                    }
                    //删除已有计算结果的差异单明细
                    //todo: 非逻辑删除，数据量大时可能造成表膨胀。
                    String deleBillSql = String.format("delete from t_sca_comdiffresultentry where fid in (%s)",
                            billIds.substring(1));
                    // The _v table is cleared with the same bill ids, so both entry tables stay in
                    // step for each batch.
                    String deleBillVSql = String.format("delete from t_sca_comdiffresultentry_v where fid in (%s)",
                            billIds.substring(1));

                    executeBatch(deleBillSql);
                    executeBatch(deleBillVSql);
                });

                //再清理成本核算单子表
                DataSet curSubDiffResDs = DiffCalcDataInputFactory.getCurSubDiffCalcResultIds(args, calcResultIds, allmatIds);
                if (getContext().isContainsMaterialOtherDim()){   //多维度物料过滤条件
                    DataSet matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
                    curSubDiffResDs = DiffCalcHelper.joinDimMatDsToFilterDs(curSubDiffResDs, matDimDs, getContext().getDiffMatLvlDim());
                }
                //分批删除子表分录
                //todo: 非逻辑删除，数据量大时可能造成表膨胀。
                List<Long> subEntryIds = ScaCalcHelper.getLongIdListFromDs(curSubDiffResDs, "entryId", false);
                // If no sub-entries match, partition yields no batches, so no statement with an
                // empty IN list is built.
                Lists.partition(subEntryIds, getContext().getBatchExecuteSize()).forEach(list -> {
                    billIds.setLength(0);
                    for (Long billId : list) {
                        billIds.append(",").append(billId);
                    }
                    String deleBillSql = String.format("delete from t_sca_subdiffresultentry where fentryid in (%s)",
                            billIds.substring(1));
                    executeBatch(deleBillSql);
                });

                //更新生成方案字段
                if (!CadEmptyUtils.isEmpty(args.getCalcReportId())){
                    Lists.partition(calcResultIds, getContext().getBatchExecuteSize()).forEach(list -> {
                        billIds.setLength(0);
                        for (Long billId : list) {
                            billIds.append(",").append(billId);
                        }
                        //更新计算结果单的差异方案ID
                        String deleBillSql = String.format("update t_sca_diffcalcresult set fcalcreportid=%s where fid in (%s)",
                                args.getCalcReportId(), billIds.substring(1));
                        executeBatch(deleBillSql);
                    });
                }
            }

            // 设置过期单据
            expireExistsCalcResult(args, "sca_purchdiffalloc", "t_sca_purchdiffalloc", allmats);
        }
    }

    /**
     * Collects the ids of bills matching the org, cost account and period of args, then overwrites
     * their forgid in batches instead of deleting the rows.
     */
    private void expireExistsCalcResult(DiffCalcDataArgs args, String metadataStr, String tableStr, Collection<MaterialCodeDto> allmats) {
        QFilter delfilter = new QFilter("org.id", "=", args.getOrgId());
        delfilter.and("costaccount.id", "=", args.getCostaccountId());
        delfilter.and("period.id", "=", args.getPeriodId());

        String selectField = "id";
        if ("sca_purchdiffalloc".equals(metadataStr)){
            // Allocation bills are limited to rows whose vouchernum is a single space or empty.
            delfilter.and("vouchernum", "in", new String[]{" ", ""});
            if (args.isSpecifyMatCalc()){
                delfilter.and("material", "in", DiffCalcHelper.getDimMatIdMapFromLvl(allmats));    //物料过滤不跳维度
                // The dimension fields are selected so the join below can match on them; id stays
                // the first column, which getLong(0) reads.
                selectField = "id,material,auxpty,configuredcode,tracknumber,project,lot";
            }
        }

        // A set is used so ids repeated by the dimension join are updated only once.
        Set<Long> ids = new HashSet<>(10);
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "diffResult", metadataStr, selectField, new QFilter[]{delfilter}, null);

        // Only recalculations with extra material dimensions filter the rows again; a full run
        // expires every row found by the base filter.
        if (args.isSpecifyMatCalc() && getContext().isContainsMaterialOtherDim()){   //多维度物料过滤条件，重算时查询到全部单据后过滤
            DataSet matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
            ds = DiffCalcHelper.joinDimMatDsToFilterDs(ds, matDimDs, getContext().getDiffMatLvlDim());
        }

        while (ds.hasNext()){
            Row row = ds.next();
            ids.add(row.getLong(0));
        }

        if (!ids.isEmpty()){
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(ids), getContext().getBatchExecuteSize());
            for (List<Long> spids : splitLists) {
                // forgid is replaced with the fixed value 999999 for every id in this batch.
                String sql = String.format("update %s set forgid = %s where fid in (%s)"
                        , tableStr, 999999L, getUpdateInSql(spids));

                if ("sca_diffcalcresult".equals(metadataStr)) {
                    // The result table is updated under a sharding hint on the input period;
                    // try-with-resources closes the hint after each batch.
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
                            new HintCondition[]{new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId())})){
                        executeBatch(sql);
                    }
                }
                else {
                    executeBatch(sql);
                }
            }
        }
    }

    /**
     * Returns "0" for a null or empty list so the IN clause still parses; the partitions passed in
     * here are never empty.
     */
    private String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids) {
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

}
