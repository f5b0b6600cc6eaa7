/*
 * Runs a level-by-level cost recovery calculation: it validates the request, clears earlier
 * results, splits materials into levels, and, for each level and each cost account, assembles
 * finished-output, difference, structure and balance data into AlgoX pipelines whose reduce
 * functions compute recovered quantities and amounts. costRecovery drives the whole run.
 * transInProcess and pursInProcess extend each level's rows with transfers between inventory orgs
 * and with internal purchases between calculation orgs, and buildPurInDataSet supplies the
 * purchase rows. Each step opens and closes a task record entry. The finally block reports
 * completion and releases the calculation mutexes whether the run succeeded, failed or stopped
 * early.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForPursFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransInFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransSumFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryFlagEquationFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryPreConstrBillSaveFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryProMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryStructMergeFunction;
import kd.macc.sca.algox.costrec.function.CostRecoverySubMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransCalcFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransStructFunction;
import kd.macc.sca.algox.enums.FactCostReductItemEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostRecoveryHelper;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.MatLevelHelper;
import kd.macc.sca.algox.utils.ReductCheckHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * Holds no instance state: each call to costRecovery builds its own maps, sessions and datasets,
 * so nothing is carried from one run to the next.
 */
public class CostRecoveryService {

    private static final Log logger = LogFactory.getLog(CostRecoveryService.class);
    /**
     * Prefix for the query keys and session names created here, e.g.
     * CostRec-Lvl-<costaccountId>:<level index> for the per-cost-account sessions and
     * CostRec-purAndSave for the per-level save session.
     */
    private static final String ALGOKEY_PRE = "CostRec-";

    /**
     * Fixed column order that the finished-output, product-balance and sub-material datasets are
     * all projected onto before they are unioned. A column added to one of those branches must be
     * added here and given a zero default in the branches that lack it, or the union no longer
     * lines up.
     */
    private static final String[] unionSelect = new String[]{"invOrgId", "level", "treepath", "materialId", "materialVerId",
            "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId",
            "isUnAbsorbd", "preQty", "preAmount", "finQty", "finAmount", "preProQty", "proQty", "amountCoeff"};

    /**
     * Fixed column order for the merged per-cost-account results: the first result is projected
     * onto this list and the others are unioned into it. Both the transfer path and the
     * no-transfer path produce subEntryType, transOutOrgId, proTransInQty and proTransInAmt, so
     * every result carries these columns.
     */
    private static final String[] calOrgUnionFields = new String[]{"calOrgId", "invOrgId", "periodId", "level", "treepath", "materialId", "materialVerId",
            "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId",
            "isUnAbsorbd", "preQty", "preAmount", "finQty", "finAmount", "transInQty", "transInAmt",
            "actQtyForFinish", "actAmountForFinish", "actQtyForTrans", "actAmountForTrans",
            "actQtyForPurs", "actAmountForPurs", "preProQty", "proQty", "proTransInQty", "proTransInAmt",
            "subEntryType", "transOutOrgId"};

    /**
     * Any Exception raised in the body is logged and written to the task record instead of
     * propagating. The finally block always calls CostRecoveryHelper.afterCalc, sets progress to
     * 100 with a success or failure status, and releases the reductcalc mutex. The method returns
     * early, without an error, when validation fails or no material levels are found.
     */
    public void costRecovery(CostRecoveryParams crParams) throws KDBizException {

        // Set only by the catch block; it decides both the flag passed to afterCalc and the final
        // status code written in finally.
        boolean isFail = false;

        Long checkResultId = crParams.getCheckReportId();
        Long taskRecordId = crParams.getTaskRecordId();
        Long reportId = crParams.getCalcReportId();
        // Pattern with one %s slot, filled with the 1-based level number to label each level's
        // task entry.
        String showMsg = ResManager.loadKDString("第%s层物料", "CostRecoveryService_0", "macc-sca-algox", new Object[0]);

        try {

            // 第一步运算校验
            String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CALCTASKCHECK.getValue());
            // Each step follows the same pattern: saveTaskRecordEntry registers an entry and
            // returns its sequence number, and that number must be passed to upateTaskRecordEntry
            // when the step is closed.
            int seq = FactCostReductTaskHelper.saveTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.CALCTASKCHECK, curItem, "2", null);
            // The check receives the parameters twice: once as a JSON string passed through
            // CostRecoveryHelper.changeSomeValue, and once as the object itself, from which
            // getCheckNoPassCount is read next.
            String param = SerializationUtils.toJsonString(crParams);
            param = CostRecoveryHelper.changeSomeValue(param);
            ReductCheckHelper.doCheck(param, crParams);
            int failCount = crParams.getCheckNoPassCount();
            FactCostReductTaskHelper.upateTaskRecord(taskRecordId, 10, "2", false);// 更新进度message
            // With no failed checks the entry is closed with one status code; otherwise the
            // failure message and checkResultId are attached to it with another. Execution goes on
            // to the debug setup either way, and a non-zero failCount stops the run right after
            // it.
            if (failCount == 0) {
                FactCostReductTaskHelper.upateTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.CALCTASKCHECK, seq, "4");
            } else {
                Map<String, String> failMap = ReductCheckHelper.getCostReductCalcReportEntryFailInfo(checkResultId);
                String notPassMsg = String.valueOf(failMap.get("notPassMsg"));
                FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(taskRecordId, FactCostReductCalcCheck.CALCTASKCHECK, seq, notPassMsg, checkResultId, "3");
            }

            //是否有调试信息
            String debugString = ScaDebugHelper.getDebugKeyword("sca_costrecovery");
            String tmpDebugColName = null;
            String tmpDebugValue = null;
            try {
                if (StringUtils.isNotEmpty(debugString)) {
                    String[] ss = debugString.split("=");
                    tmpDebugColName = ss[0];
                    tmpDebugValue = ss[1];
                }
            } catch (Exception e) {
                logger.error(e);
            }
            // The tmp variables are reassigned, so final copies are taken to fix one column/value
            // pair for the rest of the run.
            final String debugColName = tmpDebugColName;
            final String debugValue = tmpDebugValue;
            // Returning here still runs the finally block, so the task is closed with progress 100
            // and the mutexes are released even though nothing was calculated.
            if (failCount != 0) {
                return;
            }

            crParams.setCheckResultId(checkResultId);

            curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARPREDATA.getValue());
            seq = FactCostReductTaskHelper.saveTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.CLEARPREDATA, curItem, "2", null);


            // 设置默认费用要素
            CostRecoveryHelper.setDefaultElementId(crParams);

            // 设置通用取值
            DynamicObject[] costaccountColl = CostRecoveryHelper.setCommonAttribute(crParams);

            // 核算前置半成品结构
            if (crParams.isUsePreConstr()) {
                // Half-product structures are generated only when pre-structure use is enabled;
                // the structure query further down reads sca_halfprdstructure either way.
                BopHalfprdStructureEngine bopHalfprdStructureEngine = new BopHalfprdStructureEngine();

                bopHalfprdStructureEngine.genBopHalfprdStructure(crParams);
            }

            // Scope shared by both deletes: all related calculation orgs and cost accounts,
            // limited to one production org only when manuOrgId is non-zero, and applied to the
            // next period rather than the current one.
            QFilter clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
            clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());

            if (crParams.getManuOrgId() != 0L) {
                clearFilter.and("prdorg.id", "=", crParams.getManuOrgId());
            }
            clearFilter.and("period.id", "=", crParams.getNextPeriodId());

            DeleteServiceHelper.delete("sca_halfprdhide", new QFilter[]{clearFilter});

            // Added only to the structure delete, so structures with ismodify true survive, while
            // hidden half-product rows in sca_halfprdhide are deleted regardless of that flag.
            QFilter modifyFilter = new QFilter("ismodify", "=", Boolean.FALSE);

            DeleteServiceHelper.delete("sca_halfprdstructure", new QFilter[]{clearFilter, modifyFilter});

            FactCostReductTaskHelper.upateTaskRecord(taskRecordId, 10, "2");// 更新进度message

            FactCostReductTaskHelper.upateTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.CLEARPREDATA, seq, "4");

            // 清理中间数据【范围：本次还原组织、成本账簿】
            curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARCURRDATA.getValue());
            seq = FactCostReductTaskHelper.saveTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.CLEARCURRDATA, curItem, "2", null);
            // Rebuilt rather than reused because sca_costrecovry uses manuorg instead of prdorg
            // for the production org and is cleared for the current period, not the next one.
            clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
            clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
            if (crParams.getManuOrgId() != 0L) {
                clearFilter.and("manuorg.id", "=", crParams.getManuOrgId());
            }
            clearFilter.and("period.id", "=", crParams.getPeriodId());
            DeleteServiceHelper.delete(
                    "sca_costrecovry", new QFilter[]{clearFilter});
            FactCostReductTaskHelper.upateTaskRecord(taskRecordId, 10, "2");// 更新进度message
            FactCostReductTaskHelper.upateTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.CLEARCURRDATA, seq, "4");

            // 获取物料层级数据
            curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.GETMATLOWLEVEL.getValue());
            seq = FactCostReductTaskHelper.saveTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.GETMATLOWLEVEL, curItem, "2", null);
            MatLevelHelper matLevelHelper = new MatLevelHelper();

            // Each set is one material level from MatLevelHelper. A null or empty list means there
            // is nothing to recover, so the method returns and finally still runs.
            List<Set<CalcMaterial>> matList = matLevelHelper.getMatLevelByRecovery(crParams);
            if (matList == null || matList.size() == 0) {
                return;
            }

            FactCostReductTaskHelper.upateTaskRecord(taskRecordId, 10, "2");// 更新进度message
            FactCostReductTaskHelper.upateTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.GETMATLOWLEVEL, seq, "4");
            logger.info(reportId + ":****matList size " + matList.size() + "****");

            // 各层共分 57% 的进度，最后一层另加 10%
            int progess = (int) Math.floor(57.0 / (matList.size() + 1));
            // Reads the current period's half-product structures for the main cost account and,
            // when manuOrgId is positive, that production org. Only material and sub-material ids
            // are kept, grouped to drop duplicate pairs.
            QFilter filter4 = new QFilter("costaccount", "=", crParams.getCostAccountId());
            filter4.and("period", "=", crParams.getPeriodId());
            if (crParams.getManuOrgId() > 0) {
                filter4.and("prdorg", "=", crParams.getManuOrgId());
            }
            DataSet bophalfStructureData = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "half", "sca_halfprdstructure",
                    "material as materialid,entryentity.submaterial as submaterialid", filter4.toArray(), null);
            bophalfStructureData = bophalfStructureData.groupBy(new String[]{"materialid", "submaterialid"}).finish();
            Iterator<Row> bophalfStructureDataIt = bophalfStructureData.iterator();
            // Collects every parent material and every sub-material id above zero; sub-material
            // ids of zero or below are skipped.
            Set<Long> allPreMatSet = Sets.newHashSet();
            while (bophalfStructureDataIt.hasNext()) {
                Row row = bophalfStructureDataIt.next();
                allPreMatSet.add(row.getLong("materialid"));
                if (row.getLong("submaterialid") > 0) {
                    allPreMatSet.add(row.getLong("submaterialid"));
                }
            }

            // Index 0 holds the structure materials; each later index holds the positive material
            // ids of one level, in matList order.
            List<Set<Long>> newMatList = new ArrayList<Set<Long>>(10);
            newMatList.add(allPreMatSet);
            for (Set<CalcMaterial> set : matList) {
                Set<Long> matSet = new HashSet<Long>(5);
                for (CalcMaterial cm : set) {
                    if (cm.getMaterialId() > 0) {
                        matSet.add(cm.getMaterialId());
                    }
                }
                // 从前置结构物料中去掉本层级已有的物料
                newMatList.get(0).removeAll(matSet);
                newMatList.add(matSet);
            }

            //不需要还原的物料范围
            final Map<String, Set<Long>> unRecoveryMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
            //不需要还原的子物料范围
            final Map<String, Set<Long>> unRecoverySubMaterialIdMap = Maps.newHashMapWithExpectedSize(16);

            // Fills the two exclusion maps; the reduce function further down looks them up by a
            // calOrgId@invOrgId key.
            CostRecoveryHelper.setUnRecoveryOrgMaterialIdSetting(logger, crParams, reportId, costaccountColl,
                    unRecoveryMaterialIdMap, unRecoverySubMaterialIdMap);

            // Wraps each excluded sub-material id as @id@ so it can be matched against treepath by
            // substring; for id 5 the pattern @5@ matches inside 100@5@7 but not inside 100@55@7.
            final Map<String, Set<String>> unRecoverySubMaterialIdParternMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, Set<Long>> entry : unRecoverySubMaterialIdMap.entrySet()) {
                Set<String> unReducSubMaterialStrs = new HashSet<>(entry.getValue().size());
                for (Long materialId : entry.getValue()) {
                    unReducSubMaterialStrs.add(String.format("@%s@", materialId));
                }
                unRecoverySubMaterialIdParternMap.put(entry.getKey(), unReducSubMaterialStrs);
            }

            // Filled only when calRange contains PURINBILL, the same condition that later leads to
            // pursInProcess, which looks up each purchasing inventory org's calculation org here.
            // An inventory org listed under several calculation orgs keeps the last one iterated.
            final Map<Long, Long> keyInvOrgIdValCalOrgIdMap = Maps.newHashMapWithExpectedSize(16);
            if (crParams.getCalRange() != null
                    && crParams.getCalRange().indexOf("PURINBILL") > -1) {
                // 找到核算组织下的所有库存组织，记录库存组织所属的核算组织
                for (Long calOrgId : crParams.getRelationCalOrgIds()) {
                    List<Long> invOrgIdList = OrgUnitServiceHelper.getAllToOrg(
                            "10",
                            "05", calOrgId, true);
                    for (Long invOrgId : invOrgIdList) {
                        keyInvOrgIdValCalOrgIdMap.put(invOrgId, calOrgId);
                    }
                }
            }

            // Empty sets are dropped so no task entry or session is created for a level with
            // nothing in it. All empty sets are equal to each other, so removeAll takes out every
            // one of them.
            List<Set<Long>> removeList = Lists.newArrayList();
            for (Set<Long> set : newMatList) {
                if (set.size() == 0) {
                    removeList.add(set);
                }
            }
            newMatList.removeAll(removeList);

            // One material-info input covering all levels is built once and joined in each level's
            // save step on subMaterialId, adding base unit and precision.
            List<Long> allMatIds = new ArrayList<Long>(10);
            for (Set<Long> matIds : newMatList) {
                allMatIds.addAll(matIds);
            }
            OrmInput materialDs = getMaterialDs(allMatIds);

            // 按层级物料调用还原算法，然后生成还原单据
            for (int i = 0; i < newMatList.size(); i++) {
                // The level index i drives the task label (i + 1), the session names, the debug
                // tags, and the extra progress when i is the last index.
                Set<Long> allMaterialIdSet = newMatList.get(i);
                // Number/name pairs of the level's materials are written into the level's task
                // entry text.
                Set<String> curCalMatNumbers = getMaterialNumberSetByMaterialIdSet(allMaterialIdSet);

                StringBuilder bigText = new StringBuilder(ResManager.loadKDString("本层计算物料编码范围：", "CostRecoveryService_1", "macc-sca-algox",
                        new Object[0]));
                bigText.append(curCalMatNumbers.toString());

                // 开始调用还原算法还原
                // 第几层物料计算还原
                curItem = String.format(showMsg, i + 1) + FactCostReductItemEnum.getName(FactCostReductItemEnum.COSTREDUCT.getValue());
                seq = FactCostReductTaskHelper.saveTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.COSTREDUCT, curItem, "2",
                        bigText.toString());

                // Debug dumps for this level are attached to the task entry seq that was just
                // opened.
                final IInfoMsgHandler inMsgHandler = new DebugInfoMsgHandler(crParams.getTaskRecordId(), seq);

                int productCount = allMaterialIdSet.size();
                logger.info(reportId + ":****setup " + i + ",productCount " + productCount + "****");

                List<DataSet> dataSetList = Lists.newArrayList();
                // Filled as each cost account is processed and handed to
                // CostRecoveryPreConstrBillSaveFunction. If two records share a calOrgId, the
                // later one wins.
                final Map<Long, Long> keyCalOrgIdValCostAccountIdMap = Maps.newHashMapWithExpectedSize(16);

                // One pass per cost account: build the source data for the level's materials, run
                // it through an AlgoX sub-session, and add the committed result to dataSetList.
                for (DynamicObject costaccountDyo : costaccountColl) {
                    // 核算组织
                    Long costaccountId = costaccountDyo.getLong("id");
                    Long calOrgId = costaccountDyo.getLong("calorg.id");
                    keyCalOrgIdValCostAccountIdMap.put(calOrgId, costaccountId);
                    // A fresh copy per cost account, so nothing done with it in this pass changes
                    // allMaterialIdSet.
                    Set<Long> materialIdSet = Sets.newHashSet(allMaterialIdSet);
                    Set<Long> unRecoveryMaterialIdSet = Sets.newHashSetWithExpectedSize(64);

                    if (materialIdSet.size() == 0) {
                        continue;
                    }
                    unRecoveryMaterialIdSet.addAll(materialIdSet);

                    CostRecoveryHelper.logInfoIdSet(logger, reportId + ":" + calOrgId + ":materialRange" + i, materialIdSet);

                    // Built per cost account and calculation org; this one factory supplies every
                    // source dataset of the pass.
                    CostRecoveryDataInputFactory factory = new CostRecoveryDataInputFactory(crParams, costaccountId, calOrgId);

                    logger.info(reportId + "@" + costaccountId + ":****factnedDataSet start****");
                    long start = System.currentTimeMillis();
                    // Finished output quantities for the level's materials, later left-joined onto
                    // the cost rows as productQty.
                    DataSet factnedDataSet = factory.buildFactnedInputDataSet(materialIdSet);
                    if (!StringUtils.isEmpty(debugValue)) {

                        DataSetXLogUtil.logDataSet(factnedDataSet, debugColName, debugValue,
                                String.format(ResManager.loadKDString("index:%1$s@%2$s@%3$s@:完工产量归集数据：", "CostRecoveryService_6",
                                        "macc-sca-algox", new Object[0]), i, reportId, calOrgId),
                                inMsgHandler);
                    }

                    logger.info(reportId + "@" + costaccountId + ":****factnedDataSet end****" + (System.currentTimeMillis() - start));

                    logger.info(reportId + "@" + calOrgId + ":****calcresultDataSet start****");
                    start = System.currentTimeMillis();
                    DataSet calcresultDataSet = factory.buildCalcresultDataSet(materialIdSet);
                    if (!StringUtils.isEmpty(debugValue)) {
                        DataSetXLogUtil.logDataSet(calcresultDataSet, debugColName, debugValue,
                                String.format(ResManager.loadKDString("index:%1$s@%2$s@%3$s@:计算结果单归集数据：", "CostRecoveryService_7",
                                        "macc-sca-algox"
                                        , new Object[0]), i, reportId, calOrgId),
                                inMsgHandler);
                    }
                    logger.info(reportId + "@" + calOrgId + ":****calcresultDataSet end****" + (System.currentTimeMillis() - start));

                    logger.info(reportId + "@" + calOrgId + ":****purchdiffallocDataSet start****");
                    start = System.currentTimeMillis();
                    // The purchase-difference and unabsorbed-difference sources are built without
                    // the material set, unlike the finished-output and calculation-result sources.
                    DataSet purchdiffallocDataSet = factory.buildPurchdiffallocDataSet();
                    if (!StringUtils.isEmpty(debugValue)) {
                        DataSetXLogUtil.logDataSet(purchdiffallocDataSet, debugColName, debugValue,
                                String.format(ResManager.loadKDString("index:%1$s@%2$s@%3$s@:下阶差异归集数据：", "CostRecoveryService_8",
                                        "macc-sca-algox", new Object[0]), i, reportId, calOrgId),
                                inMsgHandler);
                    }

                    logger.info(reportId + "@" + calOrgId + ":****buildUnabsorbdiffDataSet start****");
                    start = System.currentTimeMillis();
                    DataSet unAbsorbdiffDataSet = factory.buildUnabsorbdiffDataSet();
                    if (!StringUtils.isEmpty(debugValue)) {
                        DataSetXLogUtil.logDataSet(unAbsorbdiffDataSet, debugColName, debugValue,
                                String.format(ResManager.loadKDString("index:%1$s@%2$s@%3$s@:未吸收差异归集数据：", "CostRecoveryService_9",
                                        "macc-sca-algox", new Object[0]), i, reportId, calOrgId),
                                inMsgHandler);
                    }
                    logger.info(reportId + "@" + calOrgId + ":****buildUnabsorbdiffDataSet end****");

                    // The three sources are projected onto one schema before the union.
                    // Calculation results contribute qty and amount plus diffAmount; the
                    // purchase-difference and unabsorbed-difference sources contribute amounts
                    // only, with quantity 0.00. The first two are tagged 'A' in isUnAbsorbd, while
                    // unabsorbed differences keep their own flag.
                    calcresultDataSet = calcresultDataSet.select(
                            "manuOrgId,materialId,materialVerId,materialAuxPropId,subMaterialId,subMertialVerId,subMerialAuxPropId,elementId,"
                                    + "subElementId,subElementType,qty as finishQty,amount+diffAmount as finishAmount,'A' as isUnAbsorbd");
                    purchdiffallocDataSet = purchdiffallocDataSet.select("manuOrgId,materialId,materialVerId,materialAuxPropId,subMaterialId,subMertialVerId,"
                            + "subMerialAuxPropId,elementId,subElementId,subElementType,0.00 as finishQty,amount as finishAmount,'A' as isUnAbsorbd");
                    unAbsorbdiffDataSet = unAbsorbdiffDataSet.select("manuOrgId,materialId,materialVerId,materialAuxPropId,subMaterialId,subMertialVerId,"
                            + "subMerialAuxPropId,elementId,subElementId,subElementType,0.00 as finishQty,amount as finishAmount,isUnAbsorbd");

                    start = System.currentTimeMillis();
                    logger.info(reportId + "@" + calOrgId + ":****finishResultDataSet start****");
                    DataSet finishResultDataSet = calcresultDataSet.union(purchdiffallocDataSet).union(unAbsorbdiffDataSet);
                    // Replacing manuOrgId with the constant 0 makes the following groupBy merge
                    // all production orgs into one row per key.
                    if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(crParams.getCalDimension())) {
                        // 如果按照组织不保留组织维度
                        List<String> fieldNames = new ArrayList<>(Arrays.asList(finishResultDataSet.getRowMeta().getFieldNames()));
                        fieldNames.remove("manuOrgId");
                        fieldNames.add("0L manuOrgId");
                        finishResultDataSet = finishResultDataSet.select(fieldNames.toArray(new String[0]));
                    }
                    // Rows from the three sources that share the key are summed. Example: a
                    // calculation row with amount 80 and a purchase-difference row with 20 for the
                    // same product, sub-material and element become one row with finishAmount 100,
                    // and finishQty comes from the calculation row alone.
                    finishResultDataSet = finishResultDataSet.groupBy(
                            new String[]{"manuOrgId", "materialId", "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId",
                                    "subMerialAuxPropId", "elementId", "subElementId", "subElementType", "isUnAbsorbd"}).sum("finishQty").sum(
                            "finishAmount").finish();
                    if (!StringUtils.isEmpty(debugValue)) {
                        DataSetXLogUtil.logDataSet(finishResultDataSet, debugColName, debugValue,
                                "index:" + i + "@" + reportId + "@" + calOrgId + "@:finishResultDataSet：", inMsgHandler);
                    }
                    logger.info(reportId + "@" + calOrgId + ":****finishResultDataSet end****" + (System.currentTimeMillis() - start));

                    // A separate AlgoX session per cost account and level, committed once this
                    // pass's pipeline is complete.
                    JobSession subSession = AlgoX.createSession(ALGOKEY_PRE + "Lvl-" + costaccountId + ":" + i);

                    DataSetX finishDataSetX = null;
                    DataSetOutput resultSet = null;
                    String resultId = null;

                    // 按组织还原时去掉库存组织维度
                    if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(crParams.getCalDimension())) {
                        List<String> fieldNames = new ArrayList<>(Arrays.asList(factnedDataSet.getRowMeta().getFieldNames()));
                        fieldNames.remove("invOrgId");
                        fieldNames.add("0L invOrgId");
                        factnedDataSet = factnedDataSet.select(fieldNames.toArray(new String[0]));
                        factnedDataSet = factnedDataSet.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId",
                                "materialAuxPropId"}).sum("qty").finish();
                    }
                    // The left join keeps every cost row even when there is no finished quantity,
                    // in which case productQty and invOrgId, both taken from the finished side,
                    // are null for that row.
                    DataSet finishDataSet = finishResultDataSet.leftJoin(factnedDataSet)
                            .on("materialId", "materialId")
                            .on("materialVerId", "materialVerId")
                            .on("materialAuxPropId", "materialAuxPropId")
                            .on("manuOrgId", "invOrgId")
                            .select(new String[]{"materialId", "materialVerId", "materialAuxPropId",
                                            "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                                            "elementId", "subElementId", "subElementType", "isUnAbsorbd", "finishQty", "finishAmount"},
                                    new String[]{"invOrgId", "qty productQty"})
                            .finish();
                    // 把数量和金额都为0的过滤掉，保证数据准确。
                    finishDataSet = finishDataSet.filter("!(finishQty=0 and finishAmount=0)");

                    // 排除组织后需要再次select。
                    if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(crParams.getCalDimension())) {
                        // After the join invOrgId comes from the finished-output rows, so it is
                        // forced back to 0 for the organization dimension.
                        finishDataSet = finishDataSet.select(new String[]{"materialId",
                                "materialVerId", "materialAuxPropId",
                                "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                                "elementId", "subElementId", "subElementType",
                                "isUnAbsorbd", "finishQty", "finishAmount",
                                "0L invOrgId", "productQty"});
                    }

                    // finishDataSet is copied for each derived branch so that the original stays
                    // available for the later select into finishDataSetX.
                    DataSet subMaterialDataSet = finishDataSet.copy().filter("subMaterialId!=materialId")              // 子件ID不为产品本身
                            .filter("isUnAbsorbd='A'")                // 是已吸收差异
                            .filter("subElementType='001'")           // 是直接材料
                            .select("invOrgId,subMaterialId,subMertialVerId,subMerialAuxPropId");

                    // Sub-material ids of direct-material rows that are not the product itself;
                    // their structures are read for the next period.
                    Set<Long> subMaterialIdSet = Sets.newHashSet();
                    Iterator<Row> it = subMaterialDataSet.iterator();
                    while (it.hasNext()) {
                        Row row = it.next();
                        subMaterialIdSet.add(row.getLong("subMaterialId"));
                    }

                    CostRecoveryHelper.logInfoIdSet(logger, reportId + "@" + calOrgId + ":subMaterialIdSet" + i, subMaterialIdSet);

                    //子件完工，下阶、本期子半成品
                    logger.info(reportId + "@" + calOrgId + ":****subMatFinishDataSetX start****");
                    start = System.currentTimeMillis();

                    // Absorbed rows are summed per product and sub-material across elements.
                    // productQty repeats on each row of a product, so max keeps one value instead
                    // of multiplying it by the row count.
                    DataSet tmpFinishDataSet = finishDataSet.copy().filter("isUnAbsorbd='A'")
                            .groupBy(new String[]{"invOrgId", "materialId",
                                    "materialVerId", "materialAuxPropId",
                                    "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                                    "isUnAbsorbd"})
                            .sum("finishQty")
                            .sum("finishAmount")
                            .max("productQty")
                            .finish();

                    // Rows where the product uses itself as a direct material; their structures
                    // are read for the current period instead of the next one.
                    DataSet subMaterialDataSet2 = finishDataSet.copy().filter("subMaterialId=materialId")              // 子件ID为产品本身
                            .filter("isUnAbsorbd='A'")                // 是已吸收差异
                            .filter("subElementType='001'")           // 是直接材料
                            .select("subMaterialId,subMertialVerId,subMerialAuxPropId");

                    Set<Long> subMaterialIdSet2 = Sets.newHashSet();
                    Iterator<Row> it2 = subMaterialDataSet2.iterator();
                    while (it2.hasNext()) {
                        Row row = it2.next();
                        subMaterialIdSet2.add(row.getLong("subMaterialId"));
                    }

                    // Structures of self-used materials (current period) and of the other
                    // sub-materials (next period) are unioned into one structure set.
                    DataSet preConstrDataSet2 = factory.buildPreConstrDataSet(subMaterialIdSet2, crParams.getPeriodId());

                    DataSet preConstrDataSet = factory.buildPreConstrDataSet(subMaterialIdSet, crParams.getNextPeriodId());
                    preConstrDataSet = preConstrDataSet.union(preConstrDataSet2);
                    // Attaches to each structure row the finished figures of the product that used
                    // the structure's material as a sub-material. The join matches the structure
                    // material to the finished rows' subMaterialId within one inventory org, and
                    // the consuming product's id, quantity, amount and product quantity arrive as
                    // tmp columns.
                    DataSet subPreConstrDataSet = preConstrDataSet.leftJoin(tmpFinishDataSet)
                            .on("invOrgId", "invOrgId")
                            .on("materialId", "subMaterialId")
                            .on("materialVerId", "subMertialVerId")
                            .on("materialAuxPropId", "subMerialAuxPropId")
                            .select(preConstrDataSet.getRowMeta().getFieldNames(),
                                    new String[]{"finishQty as tmpQty", "finishAmount as tmpAmount", "materialId as tmpMaterialId",
                                            "materialVerId as tmpMaterialVerId", "materialAuxPropId as tmpMaterialAuxPropId",
                                            "productQty as tmpProductQty"
                                    })
                            .finish();

                    // Enters the session; finQty and finAmount start at zero before
                    // CostRecoverySubMatAmtProcessFunction runs.
                    DataSetX subMatFinishDataSetX = subSession.fromInput(new DataSetInput(subPreConstrDataSet));

                    subMatFinishDataSetX = subMatFinishDataSetX.addFields(
                            new Field[]{new Field("finQty", DataType.BigDecimalType),
                                    new Field("finAmount", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

                    subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, debugColName, debugValue,
                            "index:" + i + "@" + reportId + "@" + calOrgId + "@subMatFinishDataSetX-befer", inMsgHandler);

                    // Groups each consuming product (tmp columns) with one structure parent per
                    // inventory org. The reduce function is built from the row meta taken before
                    // grouping.
                    subMatFinishDataSetX = subMatFinishDataSetX.groupBy(new String[]{"invOrgId", "tmpMaterialId", "tmpMaterialVerId",
                                    "tmpMaterialAuxPropId",                                                // 子件
                                    "materialId", "materialVerId", "materialAuxPropId"                    // 母件
                            })
                            .reduceGroup(new CostRecoverySubMatAmtProcessFunction(subMatFinishDataSetX.getRowMeta(), crParams));

                    logger.info(reportId + "@" + costaccountId + ":****subMatFinishDataSetX end****" + (System.currentTimeMillis() - start));

                    subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, debugColName, debugValue,
                            "index:" + i + "@" + reportId + "@" + calOrgId + "@subMatFinishDataSetX-after", inMsgHandler);

                    // The helper columns are removed once the reduce has used them, leaving only
                    // columns that later steps or unionSelect need.
                    subMatFinishDataSetX = subMatFinishDataSetX
                            .removeFields(new String[]{"tmpQty", "tmpAmount", "tmpMaterialId", "tmpMaterialVerId", "tmpMaterialAuxPropId", "qty", "tmpProductQty"});
                    //余额结构带出的月初在产品：预转入数量、余额金额、余额数量
                    logger.info(reportId + "@" + calOrgId + ":****proMatDataSetX start****");
                    start = System.currentTimeMillis();

                    // Product-level rows: current-period structures of the level's own materials,
                    // joined per inventory org and product with the balance quantity (as
                    // preProQty) and balance amount.
                    DataSet productPreConstrDataSet = factory.buildPreConstrDataSet(materialIdSet, crParams.getPeriodId());
                    logger.info(reportId + "@" + calOrgId + ":****balDataSet start****");
                    start = System.currentTimeMillis();
                    DataSet balDataSet = factory.buildBalanceDataSet(materialIdSet);
                    logger.info(reportId + "@" + calOrgId + ":****balDataSet end****" + (System.currentTimeMillis() - start));
                    productPreConstrDataSet = productPreConstrDataSet.leftJoin(balDataSet)
                            .on("invOrgId", "invOrgId")
                            .on("materialId", "materialId")
                            .on("materialVerId", "materialVerId")
                            .on("materialAuxPropId", "materialAuxPropId")
                            .select(productPreConstrDataSet.getRowMeta().getFieldNames(),
                                    new String[]{"qty as preProQty", "amount as balanceAmount"}
                            ).finish();

                    // Product rows enter the session with preQty and preAmount at zero before the
                    // process function runs.
                    DataSetX proMatDataSetX = subSession.fromInput(new DataSetInput(productPreConstrDataSet));
                    proMatDataSetX = proMatDataSetX.addFields(
                            new Field[]{new Field("preQty", DataType.BigDecimalType),
                                    new Field("preAmount", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

                    // The same process function class is used three times in this class with
                    // different maps. Here it is given the balance quantity and amount with qty
                    // and amountCoeff, writing to preQty and preAmount. transInProcess and
                    // pursInProcess pass their own transfer and purchase column names.
                    Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
                    fieldKey.put("proQtyKey", "preProQty");
                    fieldKey.put("proAmtKey", "balanceAmount");
                    fieldKey.put("unitQtyKey", "qty");
                    fieldKey.put("unitAmountCoeffKey", "amountCoeff");
                    fieldKey.put("saveQtyKey", "preQty");
                    fieldKey.put("saveAmtKey", "preAmount");

                    proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, debugColName, debugValue,
                            "index:" + i + "@" + reportId + "@" + calOrgId + "@proMatDataSetX-befer", inMsgHandler);

                    // Grouped per inventory org and product, so each product's structure rows are
                    // processed together.
                    proMatDataSetX = proMatDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                            .reduceGroup(new CostRecoveryProMatAmtProcessFunction(proMatDataSetX.getRowMeta(), crParams, fieldKey));

                    proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, debugColName, debugValue,
                            "index:" + i + "@" + reportId + "@" + calOrgId + "@proMatDataSetX-after", inMsgHandler);

                    // qty is not part of unionSelect and is dropped after the reduce.
                    proMatDataSetX = proMatDataSetX
                            .removeFields(new String[]{"qty"});
                    logger.info(reportId + "@" + calOrgId + ":****proMatDataSetX end****" + (System.currentTimeMillis() - start));


                    logger.info(reportId + "@" + calOrgId + ":****finishDataSetX start****");
                    start = System.currentTimeMillis();
                    // 完工数量/当期金额（可还原的，当期成本）
                    finishDataSet = finishDataSet.select("invOrgId,1 as level,"
                            + "case when subElementType ='001' then concat(cast(materialId as String),'@',cast(subMaterialId as String)) else concat(cast(materialId as String),'@0') end as treepath,"
                            + "materialId,materialVerId,materialAuxPropId,subMaterialId,subMertialVerId,subMerialAuxPropId,elementId,subElementId,isUnAbsorbd,"
                            + "0.00 as preQty,0.00 as preAmount,0.00 as amountCoeff,finishQty as finQty,finishAmount as finAmount,0.00 as preProQty,productQty as proQty");

                    finishDataSetX = subSession.fromInput(new DataSetInput(finishDataSet));

                    // Each branch gains the zero-valued columns it lacks so that all three match
                    // unionSelect.
                    proMatDataSetX = proMatDataSetX.addFields(
                            new Field[]{new Field("finQty", DataType.BigDecimalType),
                                    new Field("finAmount", DataType.BigDecimalType),
                                    new Field("proQty", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

                    subMatFinishDataSetX = subMatFinishDataSetX.addFields(
                            new Field[]{new Field("preQty", DataType.BigDecimalType),
                                    new Field("preAmount", DataType.BigDecimalType),
                                    new Field("preProQty", DataType.BigDecimalType),
                                    new Field("proQty", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

                    // balanceAmount is not part of unionSelect and is removed before the
                    // projection.
                    proMatDataSetX = proMatDataSetX.removeFields(new String[]{"balanceAmount"});

                    finishDataSetX = finishDataSetX.select(unionSelect);

                    proMatDataSetX = proMatDataSetX.select(unionSelect);

                    subMatFinishDataSetX = subMatFinishDataSetX.select(unionSelect);

                    DataSetX rsDataSetX = finishDataSetX.union(proMatDataSetX).union(subMatFinishDataSetX);

                    if (!StringUtils.isEmpty(debugValue)) {
                        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                                "index:" + i + "@" + reportId + "@" + calOrgId + "@rsDataSetX-befer", inMsgHandler);
                    }
                    // 取月初在产品数量和产量各自的最大值
                    DataSetX groupByDataSetXForQty = rsDataSetX.groupBy(
                            new String[]{"invOrgId", "materialId", "materialVerId",
                                    "materialAuxPropId"
                            }).max("preProQty").max("proQty");
                    // Removed before the line-level grouping so they are not summed, then restored
                    // from groupByDataSetXForQty by the left join below.
                    rsDataSetX = rsDataSetX.removeFields(new String[]{"preProQty", "proQty"});
                    // Merges rows from the three branches that describe the same structure line;
                    // amountCoeff is taken with max rather than summed.
                    rsDataSetX = rsDataSetX.groupBy(
                                    new String[]{"invOrgId", "level", "treepath", "materialId", "materialVerId",
                                            "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                                            "elementId", "subElementId", "isUnAbsorbd"
                                    })
                            .sum("preQty")
                            .sum("preAmount")
                            .max("amountCoeff")
                            .sum("finQty")
                            .sum("finAmount");
                    rsDataSetX = rsDataSetX.leftJoin(groupByDataSetXForQty)
                            .on("invOrgId", "invOrgId")
                            .on("materialId", "materialId")
                            .on("materialVerId", "materialVerId")
                            .on("materialAuxPropId", "materialAuxPropId")
                            .select(rsDataSetX.getRowMeta().getFieldNames(),
                                    new String[]{"preProQty", "proQty"}
                            );

                    // Sorted by inventory org, product, level, treepath and sub-material before
                    // the calculation fields are added.
                    rsDataSetX = rsDataSetX.orderBy(new String[]{"invOrgId", "materialId", "level", "treepath", "subMaterialId"});
                    // 计算结果
                    rsDataSetX = rsDataSetX.addFields(
                            new Field[]{new Field("unitQty", DataType.BigDecimalType),
                                    new Field("unitAmt", DataType.BigDecimalType),
                                    new Field("actQtyForFinish", DataType.BigDecimalType),
                                    new Field("actAmountForFinish", DataType.BigDecimalType),
                                    new Field("actQtyForTrans", DataType.BigDecimalType),
                                    new Field("actAmountForTrans", DataType.BigDecimalType),
                                    new Field("actQtyForPurs", DataType.BigDecimalType),
                                    new Field("actAmountForPurs", DataType.BigDecimalType),
                                    new Field("addPreQty", DataType.BigDecimalType),
                                    new Field("transInQty", DataType.BigDecimalType),
                                    new Field("transInAmt", DataType.BigDecimalType),
                                    new Field("proActAmt", DataType.BigDecimalType),
                                    new Field("proActQty", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                    BigDecimal.ZERO, BigDecimal.ZERO});

                    if (!StringUtils.isEmpty(debugValue)) {
                        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                                "index:" + i + "@" + reportId + "@" + calOrgId + "@rsDataSetX-remove-notreduct", inMsgHandler);
                    }
                    // Core calculation per inventory org and product, built from the row meta that
                    // includes the zero columns above, plus crParams.
                    rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                            .reduceGroup(new CostRecoveryCalculateFunction(rsDataSetX.getRowMeta(), crParams));

                    if (!StringUtils.isEmpty(debugValue)) {
                        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                                "index:" + i + "@" + reportId + "@" + calOrgId + "@rsDataSetX-after", inMsgHandler);
                    }

                    // Every row gets the current periodId; the transfer branch and the transfer-in
                    // reduce both group by it.
                    rsDataSetX = rsDataSetX.addFields(
                            new Field[]{new Field("periodId", DataType.LongType)},
                            new Object[]{crParams.getPeriodId()});

                    boolean isContainsTransIn = false;

                    // Transfer handling runs only when calRange contains TRANSDIRBILL and the
                    // factory returns transfer rows for the level; otherwise isContainsTransIn
                    // stays false.
                    if (crParams.getCalRange() != null
                            && crParams.getCalRange().indexOf("TRANSDIRBILL") > -1) {
                        DataSet transInDataSet = factory.buildTransInDataSet(crParams, costaccountId, calOrgId, allMaterialIdSet);
                        if (!transInDataSet.isEmpty()) {
                            isContainsTransIn = true;
                            rsDataSetX = transInProcess(crParams, reportId, calOrgId, subSession, i, rsDataSetX, transInDataSet,
                                    debugColName, debugValue, inMsgHandler);
                        }
                    }

                    // Without transfer rows the four transfer columns are added as 0, 0L and
                    // zeros. This gives the schema transInProcess would return, so
                    // select(calOrgUnionFields) further down finds every column.
                    if (!isContainsTransIn) {
                        rsDataSetX = rsDataSetX.addFields(
                                new Field[]{new Field("subEntryType", DataType.IntegerType),
                                        new Field("transOutOrgId", DataType.LongType),
                                        new Field("proTransInQty", DataType.BigDecimalType),
                                        new Field("proTransInAmt", DataType.BigDecimalType)},
                                new Object[]{0, 0L, BigDecimal.ZERO, BigDecimal.ZERO});
                    }

                    if (!StringUtils.isEmpty(debugValue)) {
                        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                                "index:" + i + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-xxxxx-pre", inMsgHandler);
                    }

                    // Runs per period, inventory org and product, whether or not transfer rows
                    // were present.
                    rsDataSetX = rsDataSetX
                            .groupBy(new String[]{"periodId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                            .reduceGroup(new CostRecoveryCalculateForTransInFunction(rsDataSetX.getRowMeta(), crParams));

                    if (!StringUtils.isEmpty(debugValue)) {
                        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                                "index:" + i + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-xxxxx-final", inMsgHandler);
                    }

                    // Tags every row with this cost account's calculation org; pursInProcess and
                    // the exclusion reduce both group by calOrgId.
                    rsDataSetX = rsDataSetX.addFields(
                            new Field[]{new Field("calOrgId", DataType.LongType)},
                            new Object[]{calOrgId});


                    // The result is written to a DataSetOutput, and the sub-session is committed
                    // with a one-hour timeout. The output id then reads the result back as a plain
                    // DataSet that can be merged across cost accounts.
                    resultSet = new DataSetOutput(rsDataSetX.getRowMeta());
                    resultId = resultSet.getId();
                    rsDataSetX.output(resultSet);

                    subSession.commit(1, TimeUnit.HOURS);

                    DataSet rsDateSet = subSession.readDataSet(resultId);

                    if (!StringUtils.isEmpty(debugValue)) {
                        DataSetXLogUtil.logDataSet(rsDateSet, debugColName, debugValue,
                                "index:" + i + "@" + reportId + "@" + calOrgId + "@rsDataSet-final", inMsgHandler);
                    }

                    // Collected per cost account and merged after the inner loop ends.
                    dataSetList.add(rsDateSet);
                    logger.info(reportId + "@" + calOrgId + "index:" + i + "@****finishDataSetX end****" + (System.currentTimeMillis() - start));
                }

                // One session for the whole level, covering the merged results of all cost
                // accounts, purchase processing, exclusions and saving.
                JobSession session = AlgoX.createSession(ALGOKEY_PRE + "purAndSave");

                DataSet rsDataSet = null;

                // The first result fixes the column order through calOrgUnionFields; each later
                // one is unioned through DataSetHelper.union.
                for (int j = 0; j < dataSetList.size(); j++) {

                    if (j == 0) {
                        rsDataSet = dataSetList.get(j).select(calOrgUnionFields);
                    } else {
                        if (rsDataSet != null) {
                            rsDataSet = DataSetHelper.union(rsDataSet, dataSetList.get(j));
                        }
                    }
                }

                // rsDataSet is null only when no cost account produced a result. The level is then
                // marked finished with the progress value and nothing is saved.
                if (rsDataSet == null) {
                    FactCostReductTaskHelper.upateTaskRecord(taskRecordId, progess, "2");// 更新进度message
                    FactCostReductTaskHelper.upateTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.COSTREDUCT, seq,
                            "4");
                } else {

                    if (!StringUtils.isEmpty(debugValue)) {
                        DataSetXLogUtil.logDataSet(rsDataSet, debugColName, debugValue,
                                "index:" + i + "@" + reportId + "@AllRsDataSet-Merge", inMsgHandler);
                    }

                    DataSetX rsDataSetX = session.fromInput(new DataSetInput(rsDataSet));

                    // Rows with subEntryType above 0 come from transInProcess (1 for transfer-out
                    // lines, 11 for per-sender totals). They bypass purchase processing and get
                    // zero purchase columns so they match what pursInProcess returns.
                    DataSetX otherSubEntryTypeDsx = rsDataSetX.filter("subEntryType>0");
                    otherSubEntryTypeDsx = otherSubEntryTypeDsx
                            .addFields(
                                    new Field[]{
                                            new Field("pursInQty", DataType.BigDecimalType),
                                            new Field("pursInAmt", DataType.BigDecimalType),
                                            new Field("proPursInQty", DataType.BigDecimalType),
                                            new Field("proPursInAmt", DataType.BigDecimalType),
                                            new Field("salesCalOrgId", DataType.LongType)
                                    },
                                    new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                            BigDecimal.ZERO, 0L});

                    // Only the main rows, subEntryType 0, go into purchase processing.
                    rsDataSetX = rsDataSetX.filter("subEntryType=0");

                    if (crParams.getCalRange() != null
                            && crParams.getCalRange().indexOf("PURINBILL") > -1) {
                        // The purchase query uses this level's material set; when it returns no
                        // rows, the main rows pass on unchanged.
                        DataSet purInDataSet = buildPurInDataSet(crParams, allMaterialIdSet);
                        if (!purInDataSet.isEmpty()) {
                            rsDataSetX = pursInProcess(crParams, reportId, session, i, rsDataSetX, purInDataSet,
                                    keyInvOrgIdValCalOrgIdMap, debugColName, debugValue, inMsgHandler);
                        }
                    }
                    // unionIfRowDiff recombines the transfer rows that were set aside with the
                    // main rows.
                    rsDataSetX = DataSetXHelper.unionIfRowDiff(otherSubEntryTypeDsx, rsDataSetX);
                    rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                            "index:" + i + "@reportId:" + reportId + "@session-befer", inMsgHandler);

                    //用户自行维护还原单的物料
                    Map<Long, Set<Long>> userModifyMaterialIdSetMap = CostRecoveryHelper.getModifyMaterialIdSet(crParams, allMaterialIdSet);
                    // 去除用户标记为不还原的物料数据
                    if (rsDataSetX != null) {
                        // Groups per calculation org, inventory org and product to apply the
                        // exclusion settings. A group whose product is excluded under its
                        // calOrgId@invOrgId key is dropped whole; otherwise rows are dropped one
                        // by one by sub-material pattern.
                        rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                                .reduceGroup(new GroupReduceFunction() {
                                    @Override
                                    public void reduce(Iterable<RowX> rowxs, Collector cols) {

                                        Iterator<RowX> its = rowxs.iterator();
                                        // This local i hides the level index and only marks the
                                        // first row. All rows of a group share calOrgId, invOrgId
                                        // and materialId, so the key is looked up once per group.
                                        int i = 0;
                                        Set<String> unRecoverySubMaterialIdParternSet = null;
                                        while (its.hasNext()) {
                                            RowX rowx = its.next();
                                            if (i == 0) {
                                                Long orgId = rowx.getLong(sourceRowMeta.getFieldIndex("calOrgId"));
                                                Long storgId = rowx.getLong(sourceRowMeta.getFieldIndex("invOrgId"));
                                                Long materialId = rowx.getLong(sourceRowMeta.getFieldIndex("materialId"));
                                                // Key example: calOrgId 1 with invOrgId 7 gives 1@7,
                                                // the form both exclusion maps are looked up with.
                                                String key = String.format("%s@%s", orgId, storgId);
                                                if (unRecoveryMaterialIdMap.containsKey(key) && unRecoveryMaterialIdMap.get(key).contains(materialId)) {
                                                    // Returning before anything is collected drops every
                                                    // row of the group.
                                                    return;
                                                } else {
                                                    unRecoverySubMaterialIdParternSet = unRecoverySubMaterialIdParternMap.get(key);
                                                }
                                                i++;
                                            }

                                            String treepath = rowx.getString(sourceRowMeta.getFieldIndex("treepath"));
                                            boolean flag = false;
                                            // A row is dropped when its treepath contains an
                                            // excluded sub-material pattern other than the
                                            // product's own @id@. Example: for product 100 with 5
                                            // excluded, a row with treepath 100@5@7 is dropped,
                                            // while a pattern @100@ is ignored for product 100
                                            // itself.
                                            if (unRecoverySubMaterialIdParternSet != null && unRecoverySubMaterialIdParternSet.size() > 0) {
                                                for (String str : unRecoverySubMaterialIdParternSet) {
                                                    if (treepath.contains(str)) {
                                                        Long materialId = rowx.getLong(sourceRowMeta.getFieldIndex("materialId"));
                                                        String matStr = String.format("@%s@", materialId);
                                                        if (!str.equals(matStr)) {
                                                            flag = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!flag) {
                                                cols.collect(rowx);
                                            }
                                        }
                                    }

                                    // Rows pass through unchanged, so the output meta is the input
                                    // meta.
                                    @Override
                                    public RowMeta getResultRowMeta() {
                                        return this.sourceRowMeta;
                                    }
                                });

                        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                                "index:" + i + "@reportId:" + reportId + "@unRecovery", inMsgHandler);

                        // Zero-valued addPreQty, actQty and actAmount are added before the
                        // material join, so they are part of the row meta handed to the save
                        // function.
                        rsDataSetX = rsDataSetX.addFields(
                                new Field[]{new Field("addPreQty", DataType.BigDecimalType),
                                        new Field("actQty", DataType.BigDecimalType),
                                        new Field("actAmount", DataType.BigDecimalType)},
                                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

                        // Adds the base unit and precision of each row's sub-material from the
                        // all-level material input; sub-materials not found in that input get
                        // nulls from the left join.
                        DataSetX materialDsX = session.fromInput(materialDs);
                        rsDataSetX = rsDataSetX
                                .leftJoin(materialDsX)
                                .on("subMaterialId", "id")
                                .select(rsDataSetX.getRowMeta().getFieldNames(),
                                        new String[]{"baseunit", "precision"});

                        // The rows go to IgnoreOutput and are discarded; the commit runs the job
                        // for the per-group work of CostRecoveryPreConstrBillSaveFunction. That
                        // function receives the user-modified material sets and the
                        // calculation-org-to-cost-account map.
                        rsDataSetX = rsDataSetX
                                .groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                                .reduceGroup(new CostRecoveryPreConstrBillSaveFunction(rsDataSetX.getRowMeta(),
                                        crParams, userModifyMaterialIdSetMap, keyCalOrgIdValCostAccountIdMap));
                        rsDataSetX.output(new IgnoreOutput());

                        session.commit(1, TimeUnit.HOURS);
                    }

                    // The last level adds the extra 10 to its progress value; in the earlier
                    // example 14 becomes 24.
                    if (i == newMatList.size() - 1) {
                        progess = progess + 10;
                    }
                    FactCostReductTaskHelper.upateTaskRecord(taskRecordId, progess, "2");// 更新进度message
                    FactCostReductTaskHelper.upateTaskRecordEntry(taskRecordId, FactCostReductCalcCheck.COSTREDUCT, seq,
                            "4");
                }
            }

        } catch (Exception e) {

            // Logs the failure and writes the exception to the task record; isFail makes the
            // finally block record the failure status.
            logger.error(reportId + ":计算有误，请检查。", e);
            isFail = true;
            FactCostReductTaskHelper.writeErroToTaskRecordEntry(taskRecordId, e);
        } finally {
            // Runs after success, after failure, and after every early return.
            CostRecoveryHelper.afterCalc(isFail, crParams, checkResultId);

            FactCostReductTaskHelper.upateTaskRecord(taskRecordId, 100, isFail ? "3" : "4");// 更新进度message

            long costAccountId = crParams.getCostAccountId();
            long manuOrgId = crParams.getManuOrgId();
            // Mutex key: the cost account id as text, with a positive manuOrgId appended, then
            // hashed. Example: 12 and 34 give the string 1234 and its hashCode, while manuOrgId 0
            // leaves just 12.
            String lockStr = String.valueOf(costAccountId);
            if (manuOrgId > 0) {
                lockStr += manuOrgId;
            }
            CalcMutexHelper.releaseXMutex("reductcalc", lockStr.hashCode());

            // 是否是本期
            String periodIsCurrent = crParams.getPeriodIsCurrent();
            // For the current period, a second mutex keyed directly by the cost account id is also
            // released.
            if (!CadEmptyUtils.isEmpty(periodIsCurrent) && "Y".equals(periodIsCurrent)) {
                CalcMutexHelper.releaseXMutex("reductcalc", costAccountId);
            }
        }
    }

    /**
     * Returns number/name strings for the given ids, used only as display text in the level's task
     * entry; the DataSet is closed after it has been read.
     */
    private Set<String> getMaterialNumberSetByMaterialIdSet(Set<Long> allMaterialIdSet) {

        DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mat", "bd_material",
                "number,name",
                new QFilter[]{
                        new QFilter("id", "in", allMaterialIdSet)}, null);
        Set<String> result = Sets.newHashSetWithExpectedSize(16);

        for (Row row : matDs) {
            result.add(row.getString("number") + "/" + row.getString("name"));
        }
        matDs.close();
        return result;
    }

    /**
     * ORM input over bd_material with id, base unit and the base unit's precision for the given
     * ids; costRecovery joins it in each level's save session.
     */
    public static OrmInput getMaterialDs(Collection<Long> lvlmats)  {
        return new OrmInput(ALGOKEY_PRE + "getMaterialInfo", "bd_material", "id,baseunit,baseunit.precision precision",
                new QFilter("id", "in", lvlmats).toArray());
    }

    //调拨，可能有期初调进，根据outPeriodId区分本期与往期调入
    private DataSetX transInProcess(CostRecoveryParams crParams, Long reportId, Long calOrgId, JobSession session, int index,
                                    DataSetX rsDataSetX, DataSet transInDataSet,
                                    String debugColName, String debugValue, IInfoMsgHandler inMsgHandler) {

        // Three lookups built from current-period transfers, all keyed
        // org@material@version@auxprop. invOrgRelationMap, keyed by the receiving org, maps each
        // sending org to [qty, amount]. keyOutOrgIdValInInvMap, keyed by the sending org, maps
        // each receiver to the same array, and keyOutOrgIdValInInvOrgSetMap lists those receivers.
        // A repeated org pair for one material replaces the earlier array.
        Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<Long>> keyOutOrgIdValInInvOrgSetMap = Maps.newHashMapWithExpectedSize(16);

        // Rows whose outPeriodId equals the current period go through the maps below. Rows with an
        // earlier outPeriodId are priced from that period's hidden half-product structures further
        // down. Rows with a later outPeriodId fall into neither set.
        DataSet nowTransInDataSet = transInDataSet.copy().filter("outPeriodId=" + crParams.getPeriodId());
        DataSet preTransInDataSet = transInDataSet.copy().filter("outPeriodId<" + crParams.getPeriodId());

        for (Row row : nowTransInDataSet.copy()) {
            // 物料ID
            Long materialId = row.getLong("materialId");
            // 物料版本
            Long materialVerId = row.getLong("materialVerId");
            // 辅助属性
            Long materialAuxPropId = row.getLong("materialAuxPropId");
            // 本组织
            Long inInvOrgId = row.getLong("transInOrgId");
            Long outInvOrgId = row.getLong("transOutOrgId");
            // 组织物料KEY
            String inKey = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            String outKey = outInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            //转入数量
            BigDecimal transInQty = row.getBigDecimal("transInQty");
            //转入金额
            BigDecimal transInAmt = row.getBigDecimal("transInAmt");

            // The same array instance goes into both maps, so both hold identical figures for one
            // transfer.
            BigDecimal[] bgs = new BigDecimal[2];
            bgs[0] = transInQty;
            bgs[1] = transInAmt;

            Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey, p -> Maps.newHashMapWithExpectedSize(16));
            inMap.put(outInvOrgId, bgs);

            // 以入定出
            Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
            outMap.put(inInvOrgId, bgs);

            // 以入定出
            Set<Long> inInvOrgSet = keyOutOrgIdValInInvOrgSetMap.computeIfAbsent(outKey, p -> Sets.newHashSetWithExpectedSize(16));
            inInvOrgSet.add(inInvOrgId);
        }

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-00000", inMsgHandler);
        }

        // 第一步：结构合并
        rsDataSetX = rsDataSetX.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryStructMergeFunction(rsDataSetX.getRowMeta(), keyOutOrgIdValInInvOrgSetMap, false));

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@trans-StructMerge", inMsgHandler);
        }

        // The merge step above grouped each product across all inventory orgs with the
        // sender-to-receivers map. isLeaf and isFlagEquation now start at 0 before the flagging
        // reduce per org and product, and the calculation reduce per structure line then uses
        // invOrgRelationMap. The false passed to these functions separates this path from the
        // purchase path, which passes true.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{new Field("isLeaf", DataType.IntegerType),
                        new Field("isFlagEquation", DataType.IntegerType)
                },
                new Object[]{0, 0});

        // 第2步：标识排序（转出组织是组件）
        rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryFlagEquationFunction(rsDataSetX.getRowMeta(), false));

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-FlagEquation", inMsgHandler);
        }

        // 第三步：根据标识排序，开始还原
        rsDataSetX = rsDataSetX.groupBy(new String[]{"level", "treepath",
                        "materialId", "materialVerId", "materialAuxPropId",
                        "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                        "elementId", "subElementId", "isUnAbsorbd"})
                .reduceGroup(new CostRecoveryTransCalcFunction(rsDataSetX.getRowMeta(), invOrgRelationMap, false));

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-11111-pre", inMsgHandler);
        }

        // Transfer-out lines keep only the structure keys plus unitQty and amountCoeff. The
        // sending org and the transferred figures start as zeros before
        // CostRecoveryTransStructFunction, which receives keyOutOrgIdValInInvMap.
        DataSetX transOutDataSetX = rsDataSetX.select(new String[]{
                "periodId", "invOrgId", "level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId",
                "isUnAbsorbd", "unitQty", "amountCoeff"
        });

        transOutDataSetX = transOutDataSetX.addFields(
                new Field[]{
                        new Field("transOutOrgId", DataType.LongType),
                        new Field("proTransInQty", DataType.BigDecimalType),
                        new Field("proTransInAmt", DataType.BigDecimalType)
                },
                new Object[]{0L, BigDecimal.ZERO, BigDecimal.ZERO});

        transOutDataSetX = transOutDataSetX.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryTransStructFunction(transOutDataSetX.getRowMeta(), keyOutOrgIdValInInvMap, false));

        if (!StringUtils.isEmpty(debugValue)) {
            transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-22222", inMsgHandler);
        }

        transOutDataSetX = transOutDataSetX.addFields(
                new Field[]{new Field("transInQty", DataType.BigDecimalType),
                        new Field("transInAmt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        // Transfer column names for the shared process function: proTransInQty and proTransInAmt,
        // with unitQty and amountCoeff, feed transInQty and transInAmt. The same map is reused for
        // the earlier-period rows below.
        Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
        fieldKey.put("proQtyKey", "proTransInQty");
        fieldKey.put("proAmtKey", "proTransInAmt");
        fieldKey.put("unitQtyKey", "unitQty");
        fieldKey.put("unitAmountCoeffKey", "amountCoeff");
        fieldKey.put("saveQtyKey", "transInQty");
        fieldKey.put("saveAmtKey", "transInAmt");

        // Grouped per receiving org, sending org and product, so each transfer source is processed
        // on its own.
        transOutDataSetX = transOutDataSetX.groupBy(new String[]{"invOrgId", "transOutOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(transOutDataSetX.getRowMeta(), crParams, fieldKey));
        if (!StringUtils.isEmpty(debugValue)) {
            transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-33333", inMsgHandler);
        }


        //期初调入
        Set<Long> outMatIdSet = Sets.newHashSetWithExpectedSize(16);
        // Collects the materials, sending orgs and structure periods (getHalfHidePeriodId) of
        // earlier-period transfers. The filter combines them as independent in-lists and may fetch
        // combinations that were never transferred; the inner join then keeps only exact org,
        // material, version, auxprop and period matches.
        Set<Long> outPerIdSet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> outInvOrgIdSet = Sets.newHashSetWithExpectedSize(16);

        // Iterates a copy, keeping preTransInDataSet available for the join below.
        for (Row row : preTransInDataSet.copy()) {

            outMatIdSet.add(row.getLong("materialId"));
            outInvOrgIdSet.add(row.getLong("transOutOrgId"));
            outPerIdSet.add(row.getLong("getHalfHidePeriodId"));
            logger.info("分布调入存在往期的物料：" + outMatIdSet.toString());
        }

        QFilter preHalfprdhideFilter =
                new QFilter("storageorgunit.id", "in", outInvOrgIdSet);
        preHalfprdhideFilter.and("period.id", "in", outPerIdSet);
        preHalfprdhideFilter
                .and("material.id", "in", outMatIdSet);

        DataSet preHalfprdhideDataSet =
                QueryServiceHelper.queryDataSet("CostRec-halfprdhide", "sca_halfprdhide",
                        "storageorgunit.id as invOrgId,entryentity.level as level,entryentity.treepath as treepath,"
                                + "period.id as periodId,material.id as materialId,materialversion.id as materialVerId,"
                                + "auxprop.id as materialAuxPropId,entryentity.submaterial.id as subMaterialId,"
                                + "entryentity.submaterialversion.id as subMertialVerId,entryentity.submaterialauxprop.id as subMerialAuxPropId,"
                                + "entryentity.element.id as elementId,entryentity.subelement.id as subElementId,"
                                + "entryentity.isunabsorb as isUnAbsorbd,entryentity.qty as unitQty,entryentity.amountcoeff as amountCoeff",
                        preHalfprdhideFilter.toArray(), null);

        // Each matched structure line becomes a line of the receiving org: periodId is the
        // transfer's outPeriodId, invOrgId is the receiving org, and the transferred quantity and
        // amount become proTransInQty and proTransInAmt.
        DataSet preTransOutDataSet = preHalfprdhideDataSet.join(preTransInDataSet)
                .on("invOrgId", "transOutOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .on("periodId", "getHalfHidePeriodId")
                .select(new String[]{"level", "treepath",
                                "materialId", "materialVerId", "materialAuxPropId",
                                "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                                "elementId", "subElementId", "isUnAbsorbd", "unitQty", "amountCoeff"},
                        new String[]{"outPeriodId periodId", "transInOrgId invOrgId",
                                "transOutOrgId", "transInQty proTransInQty", "transInAmt proTransInAmt"})
                .finish();
        if (!StringUtils.isEmpty(debugValue)) {
            DataSetXLogUtil.logDataSet(
                    preTransOutDataSet, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutData", inMsgHandler);
        }

        // Enters the session with transInQty and transInAmt at zero, then goes through the same
        // process function and fieldKey as the current-period transfers.
        DataSetX preTransOutDataSetX = session.fromInput(new DataSetInput(preTransOutDataSet));
        preTransOutDataSetX = preTransOutDataSetX.addFields(
                new Field[]{new Field("transInQty", DataType.BigDecimalType),
                        new Field("transInAmt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        preTransOutDataSetX = preTransOutDataSetX
                .groupBy(new String[]{"invOrgId", "transOutOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(preTransOutDataSetX.getRowMeta(), crParams, fieldKey));
        if (!StringUtils.isEmpty(debugValue)) {
            preTransOutDataSetX = DataSetXLogUtil.logDataSetX(preTransOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX", inMsgHandler);
        }
        // Current-period and earlier-period transfer lines are combined before the totals are
        // derived.
        transOutDataSetX = DataSetXHelper.union(transOutDataSetX, preTransOutDataSetX);
        if (!StringUtils.isEmpty(debugValue)) {
            transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX-merge", inMsgHandler);
        }
        // proTransInQty and proTransInAmt repeat on every line of one transfer, so max per period,
        // receiver, sender and product takes one copy, and the next step sums over senders and
        // periods. Example: sender A's 30 on four lines and sender B's 20 on two lines give 30 and
        // 20, then 50.
        DataSetX transInQtyAmtForProDsx = transOutDataSetX.groupBy(new String[]{"periodId", "invOrgId", "transOutOrgId",
                        "materialId", "materialVerId", "materialAuxPropId"})
                .max("proTransInQty")
                .max("proTransInAmt");

        if (!StringUtils.isEmpty(debugValue)) {
            transInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(transInQtyAmtForProDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-44444", inMsgHandler);
        }
        DataSetX sumGroupByTransInQtyDataSetX = transInQtyAmtForProDsx.groupBy(new String[]{"invOrgId",
                "materialId", "materialVerId", "materialAuxPropId"})
                .sum("proTransInQty")
                .sum("proTransInAmt");
        if (!StringUtils.isEmpty(debugValue)) {
            sumGroupByTransInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByTransInQtyDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-55555", inMsgHandler);
        }

        // Line-level transfer results summed over senders and periods, leaving one line per
        // receiving org and structure key.
        DataSetX sumTransOutDataSetX = transOutDataSetX.groupBy(new String[]{"invOrgId", "level", "treepath",
                        "materialId", "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                        "elementId", "subElementId", "isUnAbsorbd"})
                .sum("transInQty")
                .sum("transInAmt");

        if (!StringUtils.isEmpty(debugValue)) {
            sumTransOutDataSetX = DataSetXLogUtil.logDataSetX(sumTransOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-66666", inMsgHandler);
        }

        // Taken before the union because the regrouping below does not carry preProQty and proQty;
        // they are joined back afterwards.
        DataSetX cacheProQtyDataSetX = rsDataSetX.groupBy(new String[]{
                        "invOrgId", "materialId", "materialVerId", "materialAuxPropId"
                })
                .max("preProQty")
                .max("proQty");

        // Adds the summed transfer lines to the calculated rows; the group below merges lines with
        // the same key, so transInQty and transInAmt are added onto the existing figures.
        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumTransOutDataSetX);
        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-77777", inMsgHandler);
        }
        // Columns not listed, including periodId and the calculation columns, are dropped here and
        // restored with defaults below.
        rsDataSetX = rsDataSetX
                .groupBy(new String[]{
                        "invOrgId", "level", "treepath", "materialId", "materialVerId",
                        "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                        "elementId", "subElementId", "isUnAbsorbd"})
                .sum("preQty").sum("preAmount").sum("finQty").sum("finAmount")
                .sum("transInQty").sum("transInAmt")
                .sum("actQtyForFinish").sum("actAmountForFinish")
                .sum("actQtyForTrans").sum("actAmountForTrans")
                .sum("actQtyForPurs").sum("actAmountForPurs");

        rsDataSetX = rsDataSetX.leftJoin(cacheProQtyDataSetX)
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(),
                        new String[]{
                                "preProQty", "proQty"
                        });
        // Brings the per-product transfer totals onto every main row; products without transfers
        // get nulls from the left join.
        rsDataSetX = rsDataSetX.leftJoin(sumGroupByTransInQtyDataSetX)
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(),
                        new String[]{"proTransInQty", "proTransInAmt"});

        // Main rows are marked subEntryType 0 and get the current periodId; transfer-out lines are
        // marked 1 and per-sender totals 11. The caller later separates rows above 0 from the main
        // ones.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{new Field("subEntryType", DataType.IntegerType),
                        new Field("transOutOrgId", DataType.LongType),
                        new Field("periodId", DataType.LongType)},
                new Object[]{0, 0L, crParams.getPeriodId()});

        transOutDataSetX = transOutDataSetX.addFields(
                new Field[]{new Field("subEntryType", DataType.IntegerType)},
                new Object[]{1});

        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transOutDataSetX);

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-88888", inMsgHandler);
        }

        transInQtyAmtForProDsx = transInQtyAmtForProDsx.addFields(
                new Field[]{new Field("subEntryType", DataType.IntegerType)},
                new Object[]{11});

        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transInQtyAmtForProDsx);
        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-99999", inMsgHandler);
        }
        // Calculation columns dropped by the grouping come back as zeros; the caller builds
        // CostRecoveryCalculateForTransInFunction from the resulting row meta.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{new Field("addPreQty", DataType.BigDecimalType),
                        new Field("unitQty", DataType.BigDecimalType),
                        new Field("amountCoeff", DataType.BigDecimalType),
                        new Field("proActAmt", DataType.BigDecimalType),
                        new Field("proActQty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO});

        return rsDataSetX;
    }


    //采购
    private DataSetX pursInProcess(CostRecoveryParams crParams, Long reportId,
                                   JobSession session, int index,
                                   DataSetX rsDataSetX, DataSet purInDataSet,
                                   Map<Long, Long> keyInvOrgIdValCalOrgIdMap,
                                   String debugColName, String debugValue, IInfoMsgHandler inMsgHandler) {

        // Internal purchases from suppliers whose internal company is a related calculation org
        // are handled like transfers between calculation orgs. Rows are first rolled up from
        // inventory orgs to calculation orgs and recalculated there, then joined back to each
        // purchasing inventory org with that org's purchase quantity and amount.
        long start = System.currentTimeMillis();
        logger.info(reportId + "@" + index + "@:****跨组织采购  step1 -> start****");

        // Lookups built from the purchase rows: calOrgRelationMap, keyed by the purchasing
        // calculation org, maps each seller to summed [qty, amount]. keyOutCalOrgIdValInCalOrgMap
        // and keyOutCalOrgIdValInCalOrgQtyAmtMap, keyed by the seller, list the purchasing
        // calculation orgs and their summed figures.
        Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<Long, BigDecimal[]>> calOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<Long, BigDecimal[]>> keyOutCalOrgIdValInCalOrgQtyAmtMap = Maps.newHashMapWithExpectedSize(16);

        for (Row row : purInDataSet.copy()) {
            // 物料ID
            Long materialId = row.getLong("materialId");
            // 物料版本
            Long materialVerId = row.getLong("materialVerId");
            // 辅助属性
            Long materialAuxPropId = row.getLong("materialAuxPropId");
            // 本组织
            Long inInvOrgId = row.getLong("invOrgId");
            // 供应商内部企业（销售核算组织）
            Long outCalOrgId = row.getLong("salesCalOrgId");
            // 采购核算组织
            Long inCalOrgId = keyInvOrgIdValCalOrgIdMap.get(inInvOrgId);
            // 组织物料KEY
            String inKey = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            String outKey = outCalOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            // 组织物料KEY
            String calOrgInKey = inCalOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            BigDecimal pursInQty = row.getBigDecimal("pursInQty");
            BigDecimal pursInAmt = row.getBigDecimal("pursInAmt");

            BigDecimal[] bgs = new BigDecimal[2];
            bgs[0] = pursInQty;
            bgs[1] = pursInAmt;

            // 按组织的分布
            Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey, p -> Maps.newHashMapWithExpectedSize(16));
            inMap.put(outCalOrgId, bgs);
            // 按核算组织的分布（map中用采购核算组织）
            Map<Long, BigDecimal[]> calOrgInMap = calOrgRelationMap.computeIfAbsent(calOrgInKey, p -> Maps.newHashMapWithExpectedSize(16));
            // merge adds the figures when two inventory orgs of one calculation org buy from the
            // same seller, e.g. [10, 50] and [5, 20] become [15, 70]; the put-based maps keep only
            // the last array instead.
            calOrgInMap.merge(outCalOrgId, bgs, (a, b) -> new BigDecimal[]{a[0].add(b[0]), a[1].add(b[1])});

            // 以入定出
            Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
            outMap.put(inInvOrgId, bgs);

            // 以入定出
            Set<Long> inCalOrgSet = keyOutCalOrgIdValInCalOrgMap.computeIfAbsent(outKey, p -> Sets.newHashSetWithExpectedSize(16));
            inCalOrgSet.add(inCalOrgId);

            Map<Long, BigDecimal[]> outQtyAmtMap = keyOutCalOrgIdValInCalOrgQtyAmtMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
            // A new two-slot array starts with nulls, which getBigDecimalOrZero treats as zero, so
            // the first purchase stores its own figures and later ones accumulate onto them.
            BigDecimal[] tmpBgs = outQtyAmtMap.computeIfAbsent(inCalOrgId, p -> new BigDecimal[2]);
            tmpBgs[0] = BigDecimalUtils.getBigDecimalOrZero(tmpBgs[0]).add(pursInQty);
            tmpBgs[1] = BigDecimalUtils.getBigDecimalOrZero(tmpBgs[1]).add(pursInAmt);
            outQtyAmtMap.put(inCalOrgId, tmpBgs);
        }


        // Calculation-org copy of the rows; rsDataSetX itself is kept for the inventory-org merge
        // at the end.
        DataSetX calOrgIdRsDsx = rsDataSetX;

        // Per-product quantities repeat on each line, so max per inventory org takes one value and
        // the sum per calculation org adds them up. Example: org 7 carries proQty 40 on three
        // lines and org 8 carries 60; their calculation org gets 100.
        DataSetX proQtyRsDsx = calOrgIdRsDsx
                .groupBy(new String[]{
                        "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .max("preProQty")
                .max("proQty")
                .max("proTransInQty")
                .max("proTransInAmt");
        if (!StringUtils.isEmpty(debugValue)) {
            proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-aaaaa", inMsgHandler);
        }
        proQtyRsDsx = proQtyRsDsx
                .groupBy(new String[]{
                        "calOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .sum("preProQty")
                .sum("proQty")
                .sum("proTransInQty")
                .sum("proTransInAmt");

        if (!StringUtils.isEmpty(debugValue)) {
            proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-aaaaa-1", inMsgHandler);
        }
        // Line figures summed across the inventory orgs of each calculation org.
        calOrgIdRsDsx = calOrgIdRsDsx
                .groupBy(new String[]{
                        "calOrgId", "level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                        "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                        "elementId", "subElementId", "isUnAbsorbd"})
                .sum("preQty").sum("preAmount").sum("finQty").sum("finAmount")
                .sum("transInQty").sum("transInAmt")
                .sum("actQtyForFinish").sum("actAmountForFinish")
                .sum("actQtyForTrans").sum("actAmountForTrans")
                .sum("actQtyForPurs").sum("actAmountForPurs");

        if (!StringUtils.isEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-bbbbb-0", inMsgHandler);
        }
        // The inner join puts the per-calculation-org product quantities back onto each summed
        // line.
        calOrgIdRsDsx = calOrgIdRsDsx.join(proQtyRsDsx)
                .on("calOrgId", "calOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(calOrgIdRsDsx.getRowMeta().getFieldNames(),
                        new String[]{"preProQty", "proQty", "proTransInQty", "proTransInAmt"});

        if (!StringUtils.isEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-bbbbb-1", inMsgHandler);
        }
        // 添加计算字段
        calOrgIdRsDsx = calOrgIdRsDsx.addFields(new Field[]{new Field("addPreQty", DataType.BigDecimalType),
                        new Field("unitQty", DataType.BigDecimalType),
                        new Field("amountCoeff", DataType.BigDecimalType),
                        new Field("proActAmt", DataType.BigDecimalType),
                        new Field("proActQty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO});

        // Recalculates each product at calculation-org level. The merge, flagging and calculation
        // steps that follow mirror transInProcess, but with true in place of false,
        // calOrgRelationMap in place of invOrgRelationMap, and isFlagEquation starting at 1
        // instead of 0.
        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"calOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryCalculateForTransSumFunction(calOrgIdRsDsx.getRowMeta(), crParams));
        if (!StringUtils.isEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-ccccc-CalculateForTransSum", inMsgHandler);
        }

        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryStructMergeFunction(calOrgIdRsDsx.getRowMeta(), keyOutCalOrgIdValInCalOrgMap, true));
        if (!StringUtils.isEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-ccccc-StructMerge", inMsgHandler);
        }


        calOrgIdRsDsx = calOrgIdRsDsx.addFields(
                new Field[]{new Field("isLeaf", DataType.IntegerType),
                        new Field("isFlagEquation", DataType.IntegerType)
                },
                new Object[]{0, 1});


        // 第2步：标识排序（销售组织是组件）
        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"calOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryFlagEquationFunction(calOrgIdRsDsx.getRowMeta(), true));


        if (!StringUtils.isEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-ccccc-FlagEquation", inMsgHandler);
        }

        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{
                        "level", "treepath",
                        "materialId", "materialVerId", "materialAuxPropId",
                        "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                        "elementId", "subElementId", "isUnAbsorbd"})
                .reduceGroup(new CostRecoveryTransCalcFunction(calOrgIdRsDsx.getRowMeta(), calOrgRelationMap, true));

        if (!StringUtils.isEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-ddddd-pre", inMsgHandler);
        }

        // Sales-out lines keep the structure keys plus unitQty and amountCoeff. The selling
        // calculation org and the purchase figures start at zero before
        // CostRecoveryTransStructFunction, which receives the summed per-seller map.
        DataSetX salesOutDataSetX = calOrgIdRsDsx.select(new String[]{
                "calOrgId", "level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId",
                "isUnAbsorbd", "unitQty", "amountCoeff"
        });

        salesOutDataSetX = salesOutDataSetX.addFields(
                new Field[]{
                        new Field("salesCalOrgId", DataType.LongType),
                        new Field("proPursInQty", DataType.BigDecimalType),
                        new Field("proPursInAmt", DataType.BigDecimalType)
                },
                new Object[]{0L, BigDecimal.ZERO, BigDecimal.ZERO});

        salesOutDataSetX = salesOutDataSetX.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryTransStructFunction(salesOutDataSetX.getRowMeta(), keyOutCalOrgIdValInCalOrgQtyAmtMap, true));

        if (!StringUtils.isEmpty(debugValue)) {
            salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre", inMsgHandler);
        }
        // The raw purchase rows enter the session so each sales-out line can be matched with the
        // purchasing inventory orgs.
        DataSetX pursDataSetX = session.fromInput(new DataSetInput(purInDataSet));

        if (!StringUtils.isEmpty(debugValue)) {
            pursDataSetX = DataSetXLogUtil.logDataSetX(pursDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre-2", inMsgHandler);
        }
        // Inner join on calculation org, seller and product, giving one line per purchasing
        // inventory org with that org's purchased quantity and amount as proPursInQty and
        // proPursInAmt. Lines without a matching purchase row are dropped.
        salesOutDataSetX = salesOutDataSetX.join(pursDataSetX)
                .on("calOrgId", "calOrgId")
                .on("salesCalOrgId", "salesCalOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(new String[]{"level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                                "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                                "elementId", "subElementId", "isUnAbsorbd", "unitQty", "amountCoeff"},
                        new String[]{"calOrgId", "invOrgId", "salesCalOrgId", "pursInQty proPursInQty", "pursInAmt proPursInAmt"});

        if (!StringUtils.isEmpty(debugValue)) {
            salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-eeeee-final", inMsgHandler);

        }

        salesOutDataSetX = salesOutDataSetX.addFields(
                new Field[]{new Field("pursInQty", DataType.BigDecimalType),
                        new Field("pursInAmt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        // Purchase column names for the shared process function, whose results go into pursInQty
        // and pursInAmt.
        Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
        fieldKey.put("proQtyKey", "proPursInQty");
        fieldKey.put("proAmtKey", "proPursInAmt");
        fieldKey.put("unitQtyKey", "unitQty");
        fieldKey.put("unitAmountCoeffKey", "amountCoeff");
        fieldKey.put("saveQtyKey", "pursInQty");
        fieldKey.put("saveAmtKey", "pursInAmt");


        salesOutDataSetX = salesOutDataSetX
                .groupBy(new String[]{"calOrgId",
                        "invOrgId", "salesCalOrgId",
                        "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(salesOutDataSetX.getRowMeta(), crParams, fieldKey));
        if (!StringUtils.isEmpty(debugValue)) {
            salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-fffff", inMsgHandler);
        }

        // Same de-duplication as in the transfer branch: max of the repeated product figures per
        // seller, then a sum over sellers per calculation org, inventory org and product.
        DataSetX pursInQtyAmtForProDsx = salesOutDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "salesCalOrgId",
                        "materialId", "materialVerId", "materialAuxPropId"})
                .max("proPursInQty")
                .max("proPursInAmt");

        if (!StringUtils.isEmpty(debugValue)) {
            pursInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(pursInQtyAmtForProDsx, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-ggggg", inMsgHandler);
        }

        DataSetX sumGroupByPursInQtyDataSetX = pursInQtyAmtForProDsx.groupBy(new String[]{"calOrgId", "invOrgId",
                        "materialId", "materialVerId", "materialAuxPropId"})
                .sum("proPursInQty")
                .sum("proPursInAmt");

        if (!StringUtils.isEmpty(debugValue)) {
            sumGroupByPursInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByPursInQtyDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-hhhhh", inMsgHandler);
        }

        // Purchase line results summed over sellers per inventory org and structure key.
        DataSetX sumSalesOutDataSetX = salesOutDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "level", "treepath",
                        "materialId", "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                        "elementId", "subElementId", "isUnAbsorbd"})
                .sum("pursInQty")
                .sum("pursInAmt");

        if (!StringUtils.isEmpty(debugValue)) {
            sumSalesOutDataSetX = DataSetXLogUtil.logDataSetX(sumSalesOutDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-iiiii", inMsgHandler);
        }

        // Main rows get zero purchase columns so that the summed sales-out lines union with them
        // and the grouping below can add the figures.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{
                        new Field("pursInQty", DataType.BigDecimalType),
                        new Field("pursInAmt", DataType.BigDecimalType)
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        // Taken before the union and regrouping, which would otherwise drop these per-product
        // quantities.
        DataSetX cacheProQtyDataSetX = rsDataSetX.groupBy(new String[]{
                        "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"
                })
                .max("preProQty")
                .max("proQty")
                .max("proTransInQty")
                .max("proTransInAmt");
        // Adds the summed purchase lines; the group below merges them into main lines with the
        // same key.
        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumSalesOutDataSetX);

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-jjjjj", inMsgHandler);
        }
        rsDataSetX = rsDataSetX
                .groupBy(new String[]{
                        "calOrgId", "invOrgId", "level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                        "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .sum("preQty").sum("preAmount").sum("finQty").sum("finAmount")
                .sum("transInQty").sum("transInAmt").sum("pursInQty").sum("pursInAmt")
                .sum("actQtyForFinish").sum("actAmountForFinish")
                .sum("actQtyForTrans").sum("actAmountForTrans")
                .sum("actQtyForPurs").sum("actAmountForPurs");

        rsDataSetX = rsDataSetX.leftJoin(cacheProQtyDataSetX)
                .on("calOrgId", "calOrgId")
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(),
                        new String[]{"preProQty", "proQty", "proTransInQty", "proTransInAmt"});
        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-kkkkk", inMsgHandler);
        }
        // Restores the per-product purchase totals after the cached quantities; products without
        // purchases get nulls from the left join.
        rsDataSetX = rsDataSetX.leftJoin(sumGroupByPursInQtyDataSetX)
                .on("calOrgId", "calOrgId")
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(),
                        new String[]{"proPursInQty", "proPursInAmt"});

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-lllll", inMsgHandler);
        }

        // Markers: main rows get subEntryType 0 with salesCalOrgId 0, sales-out lines get 2, and
        // per-seller totals get 22.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{new Field("subEntryType", DataType.IntegerType)},
                new Object[]{0});

        rsDataSetX = rsDataSetX.addFields(
                new Field[]{new Field("salesCalOrgId", DataType.LongType)},
                new Object[]{0L});

        salesOutDataSetX = salesOutDataSetX.addFields(
                new Field[]{new Field("subEntryType", DataType.IntegerType)},
                new Object[]{2});

        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, salesOutDataSetX);

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-mmmmm", inMsgHandler);
        }

        pursInQtyAmtForProDsx = pursInQtyAmtForProDsx.addFields(
                new Field[]{new Field("subEntryType", DataType.IntegerType)},
                new Object[]{22});

        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, pursInQtyAmtForProDsx);
        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-nnnnn", inMsgHandler);
        }

        // Calculation columns are restored as zeros before the final purchase calculation per
        // calculation org, inventory org and product.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{new Field("addPreQty", DataType.BigDecimalType),
                        new Field("unitQty", DataType.BigDecimalType),
                        new Field("amountCoeff", DataType.BigDecimalType),
                        new Field("proActAmt", DataType.BigDecimalType),
                        new Field("proActQty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO});
        rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryCalculateForPursFunction(rsDataSetX.getRowMeta(), crParams));

        if (!StringUtils.isEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
                    "index:" + index + "@reportId:" + reportId + "@purins-xxxxx", inMsgHandler);
        }

        logger.info(reportId + "@" + index + "@:****跨组织采购  step1 -> end****" + (System.currentTimeMillis() - start));

        return rsDataSetX;
    }


    /**
     * Returns summed purchase-in quantities and actual costs for the current period and the given
     * materials, taken from cost records of purchase-in bills whose supplier has an internal
     * company among the related calculation orgs. The suppliers are looked up first, and their ids
     * become an in-filter on the cost records.
     */
    private DataSet buildPurInDataSet(CostRecoveryParams crParams, Set<Long> allMaterialIdSet) {
        QFilter supFilter = new QFilter("internal_company.id", "in", crParams.getRelationCalOrgIds());
        DataSet supIdDs = QueryServiceHelper
                .queryDataSet(ALGOKEY_PRE + "supplier", "bd_supplier",
                        "id",
                        new QFilter[]{supFilter}, null);

        Set<Long> supIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : supIdDs) {
            supIdSet.add(row.getLong("id"));
        }
        QFilter calFilter = new QFilter("calorg", "in", crParams.getRelationCalOrgIds());
        calFilter.and("costaccount", "in", crParams.getRelationCostAccountIds());
        calFilter.and("period", "=", crParams.getPeriodId());
        // Limited to records with billstatus 'C' that are not split-created, within the related
        // calculation orgs, the related cost accounts and the current period.
        calFilter.and("billstatus", "=", 'C');
        calFilter.and("issplitcreate", "=", false);
        calFilter.and("entry.material", "in", allMaterialIdSet);
        QFilter pursFilter = new QFilter("bizentityobject", "=", "im_purinbill");
        pursFilter.and(new QFilter("supplier.id", "in", supIdSet));

        // Version and auxprop are fixed to 0L, so purchases are totalled per material only, and
        // the keys in pursInProcess carry 0 for both parts.
        String commonFilter = "costaccount.id as costaccountId,calorg.id as calOrgId,"
                + "period.id as periodId,calBillType,bizentityobject,"
                + "entry.material.id as materialId,0L as materialVerId,0L as materialAuxPropId";


        // salesCalOrgId is the supplier's internal company; pursInProcess treats it as the selling
        // calculation org.
        DataSet transInCostRecordDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE, "cal_costrecord_subentity",
                commonFilter + ",storageorgunit.id as invOrgId,"
                        + "entry.baseqty as pursInQty,"
                        + "entry.actualcost as pursInAmt,"
                        + "'P' as transType,"
                        + "supplier.internal_company.id as salesCalOrgId,bizbillid as bizBillId",
                new QFilter[]{calFilter, pursFilter}, null);

        // Summed per calculation org, period, material, inventory org and selling calculation org,
        // so several bills between the same pair collapse into one row.
        transInCostRecordDs = transInCostRecordDs.groupBy(new String[]{"calOrgId", "periodId",
                        "materialId", "materialVerId", "materialAuxPropId",
                        "invOrgId", "salesCalOrgId"})
                .sum("pursInQty")
                .sum("pursInAmt").finish();
        return transInCostRecordDs;
    }
}
