/*
 * Computes cost-structure restoration results for one cost accounting period and writes them, with
 * progress and step status, to a task record. The public entry checks preconditions, deletes
 * earlier results, optionally regenerates structure data, and fetches materials in ordered levels.
 * Then, level by level and cost account by cost account, it builds finish, opening and structure
 * data sets and runs them through AlgoX group-reduce functions. Inter-organization transfer rows
 * and, when the calc range asks for it, purchase rows are folded in before a grouped save step.
 * Per-run state such as organization maps, debug filters and precision travels in
 * CostRecoveryParams, which earlier steps enrich for later ones, and the caller's mutexes are
 * released in a finally block whatever the outcome.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForPursFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransInFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransSumFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryFlagEquationFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryNotRecFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryPreConstrBillSaveFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryProMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryStructMergeFunction;
import kd.macc.sca.algox.costrec.function.CostRecoverySubMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransCalcFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransStructFunction;
import kd.macc.sca.algox.costrec.input.AcaCostRecDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecBaseDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecDataInputService;
import kd.macc.sca.algox.costrec.input.ScaCostRecDataInputService;
import kd.macc.sca.algox.enums.FactCostReductItemEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostRecoveryHelper;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.ReductCheckHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * Holds no instance fields; every per-run value travels through the CostRecoveryParams argument,
 * so one instance keeps nothing between runs.
 */
public class CostRecoveryV2Service {
    /**
     * Prefix for algo keys and AlgoX session names, giving names such as "CostRec-purAndSave", or
     * "CostRec-Lvl-55-0" for cost account 55 at level index 0.
     */
    private static final String ALGOKEY_PRE = "CostRec-";

    private static final Log logger = LogFactory.getLog(CostRecoveryV2Service.class);

    /**
     * Nineteen columns, in this order, that the finish, product and sub-material streams are
     * projected to in costRecAccountCalc before they are unioned; each stream must carry all of
     * them, which is why zero-valued fields are added to every stream first.
     */
    private static final String[] unionSelect = {"invOrgId", "level", "treepath", "materialId",
            "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId",
            "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd", "preQty",
            "preAmount", "finQty", "finAmount", "preProQty", "proQty", "amountCoeff"};

    /**
     * Thirty-two columns, in this order, applied to the first per-account result in getRsDataSet;
     * they include calOrgId, periodId and the transfer columns that costRecAccountCalc adds at its
     * end, and fix the column set the level result carries into costRecPurAndSave.
     */
    private static final String[] calOrgUnionFields = new String[]{"calOrgId",
            "invOrgId", "periodId",
            "level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
            "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId",
            "subElementId", "isUnAbsorbd",
            "preQty", "preAmount",
            "finQty", "finAmount", "transInQty", "transInAmt",
            "actQtyForFinish", "actAmountForFinish", "actQtyForTrans", "actAmountForTrans",
            "actQtyForPurs", "actAmountForPurs",
            "preProQty",
            "proQty", "proTransInQty", "proTransInAmt", "subEntryType", "transOutOrgId"};

    /**
     * @description 计算成本结构调整
     * @param crParams
     */
    public void costRecovery(CostRecoveryParams crParams) {
        // Set only in the catch block and read in finally, where it selects task status "3" for a
        // failed run or "4" otherwise; an early return after a failed check leaves it false.
        boolean isFail = false;
        try {
            // init runs first because it stores the debug column filter and the material precision
            // on crParams, which every later step receives through crParams.
            init(crParams);
            costRecoveryCalc(crParams);
        } catch (Exception e) {
            logger.error(crParams.getCalcReportId() + ":\u6210\u672c\u8fd8\u539f\u51fa\u73b0\u9519\u8bef", e);
            isFail = true;
            FactCostReductTaskHelper.writeErroToTaskRecordEntry(crParams.getTaskRecordId(), e);
        }finally {
            // The finally block is reached on every path out of the try block, including the early
            // returns inside costRecoveryCalc, so result handling, the final progress update to
            // 100 and lock release all happen.
            CostRecoveryHelper.afterCalc(isFail, crParams, crParams.getCheckResultId());
            FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(),
                    100, isFail ? "3" : "4");
            /* 释放各种锁*/
            long costAccountId = crParams.getCostAccountId();
            // The lock key is the cost account id followed by the manufacturing org id when one is
            // set, e.g. account 100 with org 7 gives "1007" and its hashCode; with no org it is
            // just "100".
            long manuOrgId = crParams.getManuOrgId();
            String lockStr = String.valueOf(costAccountId);
            if (manuOrgId > 0) {
                lockStr += manuOrgId;
            }
            //成本还原，汇总计算互斥
            CalcMutexHelper.releaseXMutex("reductcalc", lockStr.hashCode());
            //后续计算模块删除互斥
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
            //成本计算，成本还原互斥
            String periodIsCurrent = crParams.getPeriodIsCurrent();
            // The extra lock keyed by the bare cost account id is released only when
            // periodIsCurrent is "Y"; null, empty or any other value leaves it untouched.
            if (!CadEmptyUtils.isEmpty(periodIsCurrent) && "Y".equals(periodIsCurrent)) {
                CalcMutexHelper.releaseXMutex("reductcalc", costAccountId);
            }
        }

    }

    /**
     * @description 成本计算
     * @param crParams
     */
    private void costRecoveryCalc(CostRecoveryParams crParams) {
        // Precondition check; on failure the method returns with nothing computed and, since no
        // exception is thrown, the finally block of costRecovery still records status "4".
        boolean checkFlag = costRecCheck(crParams);
        if(!checkFlag) {
            return;
        }
        // The input service is chosen by application number and holds crParams, so every later
        // fetch uses the same parameters.
        CostRecDataInputService dataInputService = getDataInputService(crParams);
        CostRecoveryHelper.setDefaultElementId(crParams);
        // Returns the cost account records that drive the per-account loops below and the org maps
        // built in setOrgParam.
        DynamicObject[] costaccountColl = CostRecoveryHelper.setCommonAttribute(crParams);
        // A null material set clears every result of the period for the related orgs and accounts
        // before anything is recomputed, and records that clearing as two task steps.
        clearData(crParams, null);

        //重新计算成本模型参数
        reCalcReductParam(crParams);
        //已选择的物料，层级
        List<List<Long>> nestMatGroupsIds = new ArrayList<List<Long>>();
        // Also fills nestMatGroupsIds as an output parameter with the nested material groups; the
        // returned list holds one material set per level, with empty levels already removed.
        List<Set<Long>> matList = getMatLvlList(crParams, dataInputService, nestMatGroupsIds);
        // A null or empty level list means nothing to restore; getMatLvlList has already marked
        // its task step as failed, and the run ends here without an exception.
        if(CollectionUtils.isEmpty(matList)) {
            return;
        }
        // Must run after the level fetch and before costRecCalc, because the purchase step looks
        // up the inventory-org to calc-org map stored here.
        setOrgParam(crParams, costaccountColl);
        // 计算
        costRecCalc(crParams, dataInputService, matList, nestMatGroupsIds, costaccountColl);
    }

    /**
     * Builds two lookups on crParams: calc org to cost account from the given records, and, only
     * when the calc range mentions PURINBILL, inventory org to calc org. For duplicate keys the
     * later put wins, so two accounts of one calc org keep the last account.
     */
    private void setOrgParam(CostRecoveryParams crParams, DynamicObject[] costaccountColl) {
        Map<Long, Long> keyCalOrgIdValCostAccountIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject costaccountDyo : costaccountColl) {
            keyCalOrgIdValCostAccountIdMap.put(costaccountDyo.getLong("calorg.id"), costaccountDyo.getLong("id"));
        }
        crParams.setKeyCalOrgIdValCostAccountIdMap(keyCalOrgIdValCostAccountIdMap);

        Map<Long, Long> keyInvOrgIdValCalOrgIdMap = Maps.newHashMapWithExpectedSize(16);
        // A substring test, so any calc range text containing PURINBILL enables the mapping; a
        // null range leaves the inventory map empty, and pursInProcess then finds no calc org for
        // any receipt.
        if (crParams.getCalRange() != null && crParams.getCalRange().indexOf("PURINBILL") > -1) {
            for (Long calOrgId : crParams.getRelationCalOrgIds()) {
                // Fetches the inventory orgs related to each calc org with the view codes shown;
                // an inventory org reached from two calc orgs maps to whichever calc org comes
                // last.
                List<Long> invOrgIdList = OrgUnitServiceHelper.getAllToOrg("10",
                        "05", calOrgId, true);
                for (Long invOrgId : invOrgIdList) {
                    keyInvOrgIdValCalOrgIdMap.put(invOrgId, calOrgId);
                }
            }
        }
        crParams.setKeyInvOrgIdValCalOrgIdMap(keyInvOrgIdValCalOrgIdMap);
    }

    /**
     * @description 成本组织+会计核算体系成本要素级别成本计算
     * @param
     */
    private void costRecCalc(CostRecoveryParams crParams, CostRecDataInputService dataInputService, List<Set<Long>> matList, List<List<Long>> nestMatGroupsIds, DynamicObject[] costaccountColl) {
        // 做个简单的进度条处理
        int progess = (int) Math.floor((86 - 29) / (matList.size() + 1));

        // Filled by buildMatNotRecMap with materials that must not be restored, keyed by strings
        // built in CostRecoveryHelper; the companion map holds sub-material ids as "@id@" patterns
        // under the same kind of keys.
        Map<String, Set<Long>> unRecoveryMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> unRecoverySubMaterialIdParternMap = Maps.newHashMapWithExpectedSize(16);
        buildMatNotRecMap(crParams, costaccountColl, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap);
        Set<Long> materialIdSet;
        // Template with one %s, formatted with the 1-based level number for each level's task
        // entry.
        String lvlMatMsg = ResManager.loadKDString("\u7b2c%s\u5c42\u7269\u6599", "CostRecoveryV2Service_0", "macc-sca-algox", new Object[0]);
        // Built once over every level and nested group so that the base unit and precision of any
        // sub-material can be joined in each level's save step.
        OrmInput materialDs = getMaterialDs(matList, nestMatGroupsIds);
        // Levels are processed in list order, and each level's results are committed by
        // costRecPurAndSave before the next level starts.
        for (int i = 0; i < matList.size(); i++) {
            materialIdSet = matList.get(i);
            List<List<Long>> curNestGroupIdList = new ArrayList<List<Long>>();
            // Adds every nested group that shares a material with this level into the level set
            // itself, so the set held in matList is changed in place, and collects those groups in
            // curNestGroupIdList.
            materialIdSet = getLvlNestGroupMatList(materialIdSet, nestMatGroupsIds, curNestGroupIdList);
            // Union of the nested group members of this level; empty when the level touches no
            // group, in which case the second pass below is skipped.
            Set<Long> nestMatIds = getNestGroupMats(curNestGroupIdList);

            // 标准任务信息提示打印
            StringBuilder tipMsg = getReportRowTipMsg(materialIdSet, curNestGroupIdList);
            String curItem = String.format(lvlMatMsg, i + 1) + FactCostReductItemEnum.getName(FactCostReductItemEnum.COSTREDUCT.getValue());
            // Returns the sequence number of the new task entry, used below to mark this level's
            // entry done.
            int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.COSTREDUCT, curItem, "2", tipMsg.toString());
            // Routes the debug data dumps of this level to the task entry just created.
            IInfoMsgHandler inMsgHandler = new DebugInfoMsgHandler(crParams.getTaskRecordId(), seq);
            int productCount = materialIdSet.size();
            logger.info("{}:****setup {},productCount {}****", crParams.getCalcReportId(), i, productCount);
            CostRecoveryHelper.logInfoIdSet(logger, String.format("%s:materialRange %s", crParams.getCalcReportId(), i), materialIdSet);

            List<DataSet> dataSetList = Lists.newArrayList();
            // Each cost account is computed separately; every result row carries its calc org id,
            // so the union in getRsDataSet still tells accounts apart.
            for (DynamicObject costaccountDyo : costaccountColl) {
                // 根据成本核算体系、成本要素、产品及半成品获取成本还原结果（不含采购调入）
                DataSet ds = costRecAccountCalc(dataInputService, crParams, costaccountDyo, materialIdSet, i, inMsgHandler);
                // Accounts with no rows are skipped; if all are skipped getRsDataSet returns null
                // and costRecPurAndSave writes nothing for this level.
                if (ds == null || ds.isEmpty()) {
                    continue;
                }
                dataSetList.add(ds);
            }

            // 采购处理
            costRecPurAndSave(crParams, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap, materialIdSet, getRsDataSet(dataSetList), materialDs, inMsgHandler, i, dataInputService);

            // The progress value is the same for every level: (86 - 29) / (levels + 1) in integer
            // division, e.g. 3 levels give 57 / 4 = 14, and only the last level reports 14 + 10 =
            // 24.
            if (nestMatIds.isEmpty()) {
                if (i == matList.size() - 1) {
                    progess += 10;
                }
                FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), progess, "2");
                FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.COSTREDUCT,
                        seq, "4");
                continue;
            }
            // Second pass for nested group members only: they are recomputed as their own material
            // set, the rows the first pass saved for them are deleted by clearData, and the new
            // results are saved in their place.
            dataSetList.clear();
            for (DynamicObject costaccountDyo : costaccountColl) {
                DataSet ds = costRecAccountCalc(dataInputService, crParams, costaccountDyo, nestMatIds, i, inMsgHandler);
                if (ds == null || ds.isEmpty()) {
                    continue;
                }
                dataSetList.add(ds);
            }

            // 清理嵌套组物料数据
            clearData(crParams, nestMatIds);
            // 采购处理
            costRecPurAndSave(crParams, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap, nestMatIds, getRsDataSet(dataSetList), materialDs, inMsgHandler, i, dataInputService);

            if (i == matList.size() - 1) {
                progess += 10;
            }
            // Same progress rule as the branch above; with nested groups the level's task entry is
            // marked "4" only after both passes.
            FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), progess, "2");
            FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.COSTREDUCT,
                    seq, "4");
        }
    }

    /**
     * Builds the text of a level's task entry: the nested groups of the level, one bracketed line
     * per group, followed by all material numbers of the level.
     */
    private StringBuilder getReportRowTipMsg(Set<Long> materialIdSet, List<List<Long>> curNestGroupIdList) {
        // Material ids are turned into numbers with one query; an id with no number is printed as
        // the raw id.
        Map<Long, String> curCalMatNumbers = getMateralMap(materialIdSet);
        StringBuilder tipMsg = new StringBuilder();
        if (!CadEmptyUtils.isEmpty(curNestGroupIdList)) {
            tipMsg.append(ResManager.loadKDString("\u672c\u5c42\u5d4c\u5957\u7ec4\uff1a", "CostRecoveryV2Service_1", "macc-sca-algox", new Object[0]));
            tipMsg.append("\n");
            for (List<Long> nestGroup : curNestGroupIdList) {
                int i = 0;
                tipMsg.append("[");
                for (Long mat : nestGroup) {
                    if (i != 0) {
                        tipMsg.append(",");
                    }
                    tipMsg.append(curCalMatNumbers.get(mat) == null ? (Object) mat : (Object) curCalMatNumbers.get(mat));
                    i++;
                }
                tipMsg.append("]\n");
            }
        }
        tipMsg.append(ResManager.loadKDString("\u672c\u5c42\u8ba1\u7b97\u7269\u6599\u7f16\u7801\u8303\u56f4\uff1a", "CostRecoveryV2Service_1", "macc-sca-algox", new Object[0]));
        tipMsg.append("\n");
        // Prints the map's values in HashMap iteration order, not in the order of the level set.
        tipMsg.append(curCalMatNumbers.values());
        return tipMsg;
    }

    /**
     * Returns an empty set for an empty group list.
     */
    private Set<Long> getNestGroupMats(List<List<Long>> curNestGroupIdList) {
        Set<Long> nestGroupMatIds = Sets.newHashSetWithExpectedSize(10);
        for (List<Long> matIds : curNestGroupIdList) {
            nestGroupMatIds.addAll(matIds);
        }
        return nestGroupMatIds;
    }

    /**
     * Example: level {1, 2} with groups [[2, 5], [7, 8]] returns {1, 2, 5} and adds [2, 5] to
     * curNestGroupIdList. Because lvlmats grows while groups are scanned, a later group sharing a
     * member only with an earlier added group is pulled in too: [[2, 5], [5, 9]] gives {1, 2, 5,
     * 9}; an earlier group is never revisited.
     */
    private Set<Long> getLvlNestGroupMatList(Set<Long> lvlmats, List<List<Long>> nestMatGroupsIds, List<List<Long>> curNestGroupIdList) {
        // With no nested groups the level set is returned as is and curNestGroupIdList stays
        // empty.
        if (nestMatGroupsIds == null || nestMatGroupsIds.isEmpty()) {
            return lvlmats;
        }
        for (List<Long> nestGroup : nestMatGroupsIds) {
            boolean isNeedAdd = false;
            for (Long matId : nestGroup) {
                if (lvlmats.contains(matId)) {
                    isNeedAdd = true;
                    break;
                }
            }
            if (isNeedAdd) {
                lvlmats.addAll(nestGroup);
                curNestGroupIdList.add(nestGroup);
            }
        }
        return lvlmats;
    }

    /**
     * Collects every level material and nested group member into one id set and returns an ORM
     * input over bd_material with id, base unit and the unit's precision aliased as precision.
     */
    public static OrmInput getMaterialDs(List<Set<Long>> matList, List<List<Long>> nestMatGroupsIds) {
        Set<Long> allMatIds = Sets.newHashSet();
        for (Set<Long> mats : matList) {
            allMatIds.addAll(mats);
        }
        if (!CadEmptyUtils.isEmpty(nestMatGroupsIds)) {
            for (List<Long> nestGroup : nestMatGroupsIds) {
                allMatIds.addAll(nestGroup);
            }
        }
        OrmInput ds = new OrmInput(ALGOKEY_PRE + "getMaterialInfo", "bd_material",
                        "id,baseunit,baseunit.precision precision", new QFilter("id", "in", allMatIds).toArray());
        return ds;
    }

    /**
     * Returns null for an empty list. Only the first data set is projected to calOrgUnionFields;
     * later ones are appended through DataSetHelper.union as they are.
     */
    private DataSet getRsDataSet(List<DataSet> dataSetList) {
        DataSet rsDataSet = null;
        for (int j = 0; j < dataSetList.size(); j++) {
            if (j == 0) {
                rsDataSet = dataSetList.get(j).select(calOrgUnionFields);
            } else {
                rsDataSet = DataSetHelper.union(rsDataSet, dataSetList.get(j));
            }
        }
        return rsDataSet;
    }

    /**
     * Purchase handling and save for one material set: feeds the unioned account results into a
     * new AlgoX session, adds purchase data when the calc range asks for it, applies the
     * non-restore settings, joins sub-material units and runs the save reduce function per calc
     * org, inventory org and material.
     */
    private void costRecPurAndSave(CostRecoveryParams crParams, Map<String, Set<Long>> unRecoveryMaterialIdMap,
                                   Map<String, Set<String>> unRecoverySubMaterialIdParternMap,
                                   Set<Long> materialIdSet, DataSet rsDataSet, OrmInput materialDs,
                                   IInfoMsgHandler inMsgHandler, int i, CostRecDataInputService dataInputService) {
        // No rows means no session is opened and nothing is written for this material set.
        if (rsDataSet == null || rsDataSet.isEmpty()) {
            return;
        }
        // A new session per call, committed at the end of this method; both inputs become streams
        // of it.
        JobSession session = AlgoX.createSession(ALGOKEY_PRE + "purAndSave");
        DataSetX rsDataSetX = session.fromInput(new DataSetInput(rsDataSet));
        DataSetX materialDsX = session.fromInput(materialDs);

        // With PURINBILL in the calc range, rows whose subEntryType is above zero (the 1 and 11
        // rows from transInProcess) skip purchase processing and only get zeroed purchase columns,
        // rows with subEntryType 0 go through pursInProcess, and the two are unioned again
        // afterwards.
        if (crParams.getCalRange() != null && crParams.getCalRange().indexOf("PURINBILL") > -1) {
            //1.组织间采购     2.委外调入       3.扣减成本调拨
            DataSetX otherSubEntryTypeDsx = rsDataSetX.filter("subEntryType>0");
            //根据字段新增值   新增pursInQty、pursInAmt
            otherSubEntryTypeDsx = otherSubEntryTypeDsx.addFields(
                    new Field[]{
                            new Field("pursInQty", DataType.BigDecimalType),
                            new Field("pursInAmt", DataType.BigDecimalType),
                            new Field("proPursInQty", DataType.BigDecimalType),
                            new Field("proPursInAmt", DataType.BigDecimalType),
                            new Field("salesCalOrgId", DataType.LongType)
                    },
                    new Object[]{BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, 0L});
            //排除扣减成本调拨数据
            rsDataSetX = rsDataSetX.filter("subEntryType=0");
            //校验组织间采购计算前提
            DataSet purInDataSet = dataInputService.buildPurInDataSet(materialIdSet);
            // With no purchase receipts for this material set the main rows pass through
            // unchanged.
            if (!purInDataSet.isEmpty()) {
                rsDataSetX = pursInProcess(crParams, crParams.getCalcReportId(), session, i, rsDataSetX, purInDataSet, crParams.getKeyInvOrgIdValCalOrgIdMap(), crParams.getDebugColName(), crParams.getDebugColValue(), inMsgHandler);
            }
            // Puts the transfer rows back beside the processed main rows.
            rsDataSetX = DataSetXHelper.unionIfRowDiff(otherSubEntryTypeDsx, rsDataSetX);
        } else {
            // Without purchase processing the five purchase columns are added as zeros, so later
            // steps see the same purchase columns in both branches.
            rsDataSetX = rsDataSetX.addFields(
                    new Field[]{
                            new Field("pursInQty", DataType.BigDecimalType),
                            new Field("pursInAmt", DataType.BigDecimalType),
                            new Field("proPursInQty", DataType.BigDecimalType),
                            new Field("proPursInAmt", DataType.BigDecimalType),
                            new Field("salesCalOrgId", DataType.LongType)
                    },
                    new Object[]{BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, 0L});
        }

        // 做些附加计算
        Map<Long, Set<Long>> userModifyMaterialIdSetMap = CostRecoveryHelper.getModifyMaterialIdSet(crParams, materialIdSet);
        // The non-restore reduce runs only when some material or sub-material is configured as not
        // to be restored; otherwise rows go on unchanged.
        if (!unRecoveryMaterialIdMap.isEmpty() || !unRecoverySubMaterialIdParternMap.isEmpty()) {
            //逻辑分组
            rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                    //开始处理不还原
                    .reduceGroup(new CostRecoveryNotRecFunction(unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap));
            // The returned data set replaces the input, so the debug dump stays inside the chain.
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "CostRecoveryNotRec-after:", inMsgHandler);

        }
        // 保存
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{
                        new Field("addPreQty", DataType.BigDecimalType),
                        new Field("actQty", DataType.BigDecimalType),
                        new Field("actAmount", DataType.BigDecimalType)
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        //拼上基本计量单位baseunit及精度precision
        rsDataSetX = rsDataSetX.leftJoin(materialDsX)
                .on("subMaterialId", "id")
                .select(rsDataSetX.getRowMeta().getFieldNames(), new String[]{"baseunit",  "precision"});

        //逻辑分组
        rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryPreConstrBillSaveFunction(rsDataSetX.getRowMeta(), crParams, userModifyMaterialIdSetMap, crParams.getKeyCalOrgIdValCostAccountIdMap()));
        // The rows produced are discarded by IgnoreOutput; the job is run for what the save reduce
        // function does, and nothing is returned.
        rsDataSetX.output(new IgnoreOutput());
        // Commit runs the job, waiting up to one hour.
        session.commit(1, TimeUnit.HOURS);
        return;
    }

    /**
     * 更新成本调整还原
     *
     * @param dataInputService 数据准备
     * @param crParams         计算参数
     * @param costaccountDyo   成本核算体系
     * @param materialIdSet    产品半成品
     * @param i                计算轮次
     */
    private DataSet costRecAccountCalc(CostRecDataInputService dataInputService, CostRecoveryParams crParams, DynamicObject costaccountDyo, Set<Long> materialIdSet, int i, IInfoMsgHandler inMsgHandler) {
        // Result for one cost account and material set. Finish rows, product opening structure and
        // sub-material structure are turned into three streams of the same nineteen columns,
        // unioned, aggregated per structure row and calculated per product, with transfer-in data
        // added when configured; rows are read back as a DataSet after the sub session commits.
        Long costaccountId = costaccountDyo.getLong("id");
        Long calOrgId = costaccountDyo.getLong("calorg.id");

        // Finish data of this calc org and cost account for the given products.
        DataSet finishDataSet = dataInputService.buildFinishDataSet(calOrgId, costaccountId, materialIdSet, inMsgHandler);
        DataSetXLogUtil.logDataSet(finishDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), ResManager.loadKDString("\u5b8c\u5de5\u53d6\u6570\uff1a", "CostRecoveryV2Service_2", "macc-sca-algox", new Object[0]), inMsgHandler);
        // Drops rows where both quantity and amount are zero; a row with only one of them zero is
        // kept.
        finishDataSet = finishDataSet.filter("!(finishQty=0 and finishAmount=0)");

        // Distinct sub-materials of finish rows with isUnAbsorbd 'A' and subElementType '001';
        // their ids select the next-period structure rows below.
        DataSet subMaterialDataSet = finishDataSet.copy()
                .filter("isUnAbsorbd='A' and subElementType ='001'")
                .select("materialId,subMaterialId,subMertialVerId,subMerialAuxPropId")
                .distinct();
        DataSetXLogUtil.logDataSet(subMaterialDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), ResManager.loadKDString("\u5b8c\u5de5\u5b50\u9879\u7269\u6599\uff1a", "CostRecoveryV2Service_3", "macc-sca-algox", new Object[0]), inMsgHandler);

        // Copied into a Java set because buildPreConstrDataSet takes ids, not a DataSet.
        Set<Long> subMaterialIdSet = Sets.newHashSet();
        for (Row row : subMaterialDataSet) {
            subMaterialIdSet.add(row.getLong("subMaterialId"));
        }

        /* 取产品在本期产量  */
        DataSet tmpFinishDataSet = finishDataSet.copy()
                .filter("isUnAbsorbd='A' and subElementType ='001'")
                .groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "isUnAbsorbd"}).
                        sum("finishQty")
                .sum("finishAmount")
                .max("productQty")
                .finish();

        // Next-period structure rows where each sub-material is itself the material; the join
        // below matches them to the finish summary on inventory org and material key, adding the
        // parent's finish quantity, amount and product quantity as tmp columns, one row per
        // consuming parent.
        DataSet preConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId, costaccountId, crParams.getNextPeriodId(), subMaterialIdSet);

        //取完工中的完工数量和完工额
        DataSet subPreConstrDataSet = preConstrDataSet.leftJoin(tmpFinishDataSet)
                .on("invOrgId", "invOrgId")
                .on("materialId", "subMaterialId")
                .on("materialVerId", "subMertialVerId")
                .on("materialAuxPropId", "subMerialAuxPropId")
                .select(preConstrDataSet.getRowMeta().getFieldNames(),
                        new String[]{"finishQty as tmpQty",
                                "finishAmount as tmpAmount",
                                "materialId as tmpMaterialId",
                                "materialVerId as tmpMaterialVerId",
                                "materialAuxPropId as tmpMaterialAuxPropId",
                                "productQty as tmpProductQty",
                        }).
                finish();

        //只继续完工数据 料工费都科
        finishDataSet = finishDataSet.select("invOrgId,"
                + "1 as level,"
                + "case when subElementType ='001' then concat(cast(materialId as String),'@',cast(subMaterialId as String)) else concat(cast(materialId as String),'@0') end as treepath,"
                + "materialId,"
                + "materialVerId,"
                + "materialAuxPropId,"
                + "subMaterialId,"
                + "subMertialVerId,"
                + "subMerialAuxPropId,"
                + "elementId,subElementId,isUnAbsorbd,"
                + "0.00 as preQty,"
                + "0.00 as preAmount,"
                + "0.00 as amountCoeff,"
                + "finishQty as finQty,"
                + "finishAmount as finAmount,"
                + "0.00 as preProQty,"
                + "productQty as proQty");

        // Opening balances of the products, joined below to the current-period product structure
        // to supply preProQty and balanceAmount.
        DataSet balDataSet = dataInputService.buildBalanceDataSet(calOrgId, costaccountId, materialIdSet);

        DataSetXLogUtil.logDataSet(balDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), ResManager.loadKDString("\u671f\u521d\u6570\u636e\uff1a", "CostRecoveryV2Service_4", "macc-sca-algox", new Object[0]), inMsgHandler);
        //获取产品本期的结构数据
        DataSet productPreConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId, costaccountId, crParams.getPeriodId(), materialIdSet);

        //拿期初
        productPreConstrDataSet = productPreConstrDataSet.leftJoin(balDataSet)
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(productPreConstrDataSet.getRowMeta().getFieldNames(),
                        new String[]{"qty as preProQty",
                                "amount as balanceAmount"})
                .finish();

        // A sub session per cost account and level index, e.g. "CostRec-Lvl-55-0"; every stream
        // below belongs to it until it is committed at the end.
        JobSession subSession = AlgoX.createSession(ALGOKEY_PRE + "Lvl-" + costaccountId + "-" + i);

        // The sub-material stream starts from the joined next-period structure.
        DataSetX subMatFinishDataSetX = subSession.fromInput(new DataSetInput(subPreConstrDataSet));
        // finQty and finAmount start at zero so the stream can match unionSelect; the reduce below
        // works per parent and sub-material key.
        subMatFinishDataSetX = subMatFinishDataSetX.addFields(
                new Field[]{
                        new Field("finQty", DataType.BigDecimalType),
                        new Field("finAmount", DataType.BigDecimalType)
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // Each log call returns the data set to keep using, so logging never breaks the chain.
        subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "subMatFinishDataSetX-before:", inMsgHandler);

        //循环处理中间产品  key[invOrgID, tmpMaterialId](父项物料), tmpMaterialVerId, tmpMaterialAuxPropId, Key[materialId, materialVerId, materialAuxPropId] (子项物料)
        subMatFinishDataSetX = subMatFinishDataSetX
                .groupBy(new String[]{"invOrgId", "tmpMaterialId", "tmpMaterialVerId", "tmpMaterialAuxPropId",
                        "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoverySubMatAmtProcessFunction(subMatFinishDataSetX.getRowMeta(), crParams));

        // After the reduce, the tmp helper columns and qty are removed, since unionSelect has no
        // place for them.
        subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "subMatFinishDataSetX-after:", inMsgHandler);
        //去掉多余字段
        subMatFinishDataSetX = subMatFinishDataSetX.removeFields(new String[]{
                "tmpQty",
                "tmpAmount",
                "tmpMaterialId",
                "tmpMaterialVerId",
                "tmpMaterialAuxPropId",
                "qty",
                "tmpProductQty",
        });

        // The product stream starts from the current-period structure joined with the opening
        // balances.
        DataSetX proMatDataSetX = subSession.fromInput(new DataSetInput(productPreConstrDataSet));
        //添加字段 preQty、preAmount
        proMatDataSetX = proMatDataSetX.addFields(
                new Field[]{
                        new Field("preQty", DataType.BigDecimalType),
                        new Field("preAmount", DataType.BigDecimalType)
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        //拼装数据
        Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
        // Role names for CostRecoveryProMatAmtProcessFunction: here it reads the product quantity
        // from preProQty, the amount from balanceAmount, unit usage from qty and the coefficient
        // from amountCoeff, and writes preQty and preAmount; transInProcess and pursInProcess
        // reuse it with other columns.
        fieldKey.put("proQtyKey", "preProQty");
        fieldKey.put("proAmtKey", "balanceAmount");
        fieldKey.put("unitQtyKey", "qty");
        fieldKey.put("unitAmountCoeffKey", "amountCoeff");
        fieldKey.put("saveQtyKey", "preQty");
        fieldKey.put("saveAmtKey", "preAmount");
        proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "proMatDataSetX-before", inMsgHandler);

        // Grouped per product so the function sees all structure rows of one product together.
        proMatDataSetX = proMatDataSetX
                .groupBy(new String[]{
                        "invOrgId",
                        "materialId",
                        "materialVerId",
                        "materialAuxPropId"
                })
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(proMatDataSetX.getRowMeta(), crParams, fieldKey));

        //去掉多余字段
        proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "proMatDataSetX-after", inMsgHandler);
        // qty is dropped because the stream must match unionSelect.
        proMatDataSetX = proMatDataSetX.removeFields(new String[]{
                "qty",
        });

        // The finish stream already has the nineteen columns from the select above.
        DataSetX finishDataSetX = subSession.fromInput(new DataSetInput(finishDataSet));

        // Products get zero finish and product quantities so that only the opening side comes from
        // this stream.
        proMatDataSetX = proMatDataSetX.addFields(
                new Field[]{
                        new Field("finQty", DataType.BigDecimalType),
                        new Field("finAmount", DataType.BigDecimalType),
                        new Field("proQty", DataType.BigDecimalType)
                },
                new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });

        //只算完工子项的期初+期末
        subMatFinishDataSetX = subMatFinishDataSetX.addFields(
                new Field[]{
                        new Field("preQty", DataType.BigDecimalType),
                        new Field("preAmount", DataType.BigDecimalType),
                        new Field("preProQty", DataType.BigDecimalType),
                        new Field("proQty", DataType.BigDecimalType)
                },
                new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });

        //去掉多余字段
        proMatDataSetX = proMatDataSetX.removeFields(new String[]{
                "balanceAmount",
        });

        //完工  fields 多【invOrgId,1,treepath,materialId,materialVerId,materialAuxPropId,subMaterialId,subMertialVerId,subMerialAuxPropId,elementId,subElementId,isUnAbsorbd,0,0,0,finQty,finAmount,0,proQty】
        finishDataSetX = finishDataSetX.select(unionSelect);

        //中间物料
        proMatDataSetX = proMatDataSetX.select(unionSelect);

        //中间子项
        subMatFinishDataSetX = subMatFinishDataSetX.select(unionSelect);
        //1.完工union中间物料
        DataSetX rsDataSetX = finishDataSetX.union(proMatDataSetX)
                //2. 上次中间物料、子项期初，两次union当期中间物料、子项期末
                .union(subMatFinishDataSetX);
        // All three streams now share one table that holds finish, product opening and
        // sub-material values side by side.
        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "rsDataSetX-befer:", inMsgHandler);
        //暂时保存产品的productQty和preProQty
        DataSetX groupByDataSetXForQty = rsDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .max("preProQty")
                .max("proQty");
        //计算结账单价时产品数量提前来自于上期期初,当期数量等同于产品的期初+完工+调整-约当
        //当前产品数量没用，计算后重置为零
        rsDataSetX = rsDataSetX.removeFields(new String[]{"preProQty", "proQty"});

        //用了union到了同一张表里，该表既有半成品期初、期末，又有产品、半成品的期初、期末，放到一起，
        //有物料、子项物料、还有成本要素、子项成本要素，所以算得是子项的期初、期末
        rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .sum("preQty")
                .sum("preAmount")
                .max("amountCoeff")
                .sum("finQty")
                .sum("finAmount");
        // After the group each structure row holds summed opening and finish values; preProQty and
        // proQty were removed before it and are joined back as the per-product maximum, so each
        // row carries the product quantity once rather than a sum over streams.
        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "rsDataSetX-after:", inMsgHandler);

        // A left join keeps structure rows whose product has no cached quantity.
        rsDataSetX = rsDataSetX.leftJoin(groupByDataSetXForQty)
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(), new String[]{"preProQty", "proQty"});
        // Sorted by inventory org, product, level, treepath and sub-material before the
        // per-product calculation.
        rsDataSetX = rsDataSetX.orderBy(new String[]{"invOrgId", "materialId", "level", "treepath", "subMaterialId"});

        // Twelve columns added as zero so the calculate function finds them in its row meta; they
        // also bring the row closer to calOrgUnionFields.
        rsDataSetX = rsDataSetX.addFields(new Field[]{
                        new Field("unitQty", DataType.BigDecimalType),
                        new Field("unitAmt", DataType.BigDecimalType),
                        new Field("actQtyForFinish", DataType.BigDecimalType),
                        new Field("actAmountForFinish", DataType.BigDecimalType),
                        new Field("actQtyForTrans", DataType.BigDecimalType),
                        new Field("actAmountForTrans", DataType.BigDecimalType),
                        new Field("actQtyForPurs", DataType.BigDecimalType),
                        new Field("actAmountForPurs", DataType.BigDecimalType),
                        new Field("transInQty", DataType.BigDecimalType),
                        new Field("transInAmt", DataType.BigDecimalType),
                        new Field("proActAmt", DataType.BigDecimalType),
                        new Field("proActQty", DataType.BigDecimalType)
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        // Calculates per product, giving the function all of the product's structure rows in one
        // group.
        rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryCalculateFunction(rsDataSetX.getRowMeta(), crParams));
        rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "CostRecoveryCalculate-after:", inMsgHandler);

        //periodId
        rsDataSetX = rsDataSetX.addFields(new Field[]{
                new Field("periodId", DataType.LongType),
                }, new Object[]{
                        crParams.getPeriodId(),
                    });

        // Transfer handling runs only when the calc range contains TRANSDIRBILL and transfer
        // documents exist for this account and material set; isContainsTransIn records which case
        // applied.
        boolean isContainsTransIn = false;
        if (crParams.getCalRange() != null && crParams.getCalRange().indexOf("TRANSDIRBILL") > -1) {
            DataSet transInDataSet = dataInputService.buildTransInDataSet(costaccountId, calOrgId, materialIdSet);
            if (!transInDataSet.isEmpty()) {
                isContainsTransIn = true;
                // Merges transfer-in and transfer-out rows into the result; the recalculation
                // below then groups by period, inventory org and material.
                rsDataSetX = transInProcess(crParams, crParams.getCalcReportId(), calOrgId, subSession, i,
                        rsDataSetX, transInDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), inMsgHandler);
                //根据组织间+物料+辅助属性维度算本期取数
                rsDataSetX = rsDataSetX.groupBy(new String[]{"periodId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                        .reduceGroup(new CostRecoveryCalculateForTransInFunction(rsDataSetX.getRowMeta(), crParams));
                rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), String.format("index:%s@reportId:%s@calOrgId:%s@trans-xxxxx-final", i, crParams.getCalcReportId(), calOrgId), inMsgHandler);
            }
        }
        // Without transfer data the four transfer columns are added with subEntryType 0 and zeros,
        // matching what transInProcess gives its main rows.
        if (!isContainsTransIn) {
            rsDataSetX = rsDataSetX.addFields(new Field[]{
                    new Field("subEntryType", DataType.IntegerType),
                    new Field("transOutOrgId", DataType.LongType),
                    new Field("proTransInQty", DataType.BigDecimalType),
                    new Field("proTransInAmt", DataType.BigDecimalType)
            }, new Object[]{0, 0L, BigDecimal.ZERO, BigDecimal.ZERO});
        }

        // The calc org of this account is stamped on every row so results of different accounts
        // can be unioned and grouped later.
        rsDataSetX = rsDataSetX.addFields(new Field[]{
                new Field("calOrgId", DataType.LongType)
        }, new Object[]{
                calOrgId
        });

        // The output id is taken before the job runs so the result can be read back after commit.
        DataSetOutput resultSet = new DataSetOutput(rsDataSetX.getRowMeta());
        String resultId = resultSet.getId();
        rsDataSetX.output(resultSet);

        // Commit runs the job, waiting up to one hour; readDataSet only works after it.
        subSession.commit(1, TimeUnit.HOURS);
        return subSession.readDataSet(resultId);
    }

    /**
     * Adds inter-organization transfers: current-period documents are matched to the result
     * structure through maps built from their rows, earlier-period documents through stored
     * structure rows of their out period. Returns main rows marked subEntryType 0, transfer-out
     * rows marked 1 and per-pair product transfer totals marked 11.
     */
    private DataSetX transInProcess(CostRecoveryParams crParams, Long reportId, Long calOrgId, JobSession session,
                                    int index, DataSetX rsDataSetX, DataSet transInDataSet, String debugColName,
                                    String debugValue, IInfoMsgHandler inMsgHandler) {
        // Receiving key "inOrg@material@version@aux" to sending org to [qty, amount].
        Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
        // Sending key "outOrg@material@version@aux" to receiving org to the same [qty, amount]
        // arrays.
        Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
        // Sending key to the set of receiving orgs.
        Map<String, Set<Long>> keyOutOrgIdValInInvOrgSetMap = Maps.newHashMapWithExpectedSize(16);
        // Documents whose out period equals the current period are handled through the maps; those
        // with an earlier out period go through sca_halfprdhide further down.
        DataSet nowTransInDataSet = transInDataSet.copy().filter("outPeriodId=" + crParams.getPeriodId());
        DataSet preTransInDataSet = transInDataSet.copy().filter("outPeriodId<" + crParams.getPeriodId());

        // For the same receiving and sending pair a later row replaces the earlier array, e.g.
        // rows of 5 and 3 for one pair leave 3; repeats add nothing to the set map.
        for (Row row : nowTransInDataSet.copy()) {
            Long materialId = row.getLong("materialId");
            Long materialVerId = row.getLong("materialVerId");
            Long materialAuxPropId = row.getLong("materialAuxPropId");
            Long inInvOrgId = row.getLong("transInOrgId");
            Long outInvOrgId = row.getLong("transOutOrgId");
            String inKey = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            String outKey = outInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            BigDecimal transInQty = row.getBigDecimal("transInQty");
            BigDecimal transInAmt = row.getBigDecimal("transInAmt");
            // One array object is shared by both maps, so a change made through one map shows in
            // the other.
            BigDecimal[] bgs = new BigDecimal[2];
            bgs[0] = transInQty;
            bgs[1] = transInAmt;
            Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey, p -> Maps.newHashMapWithExpectedSize(16));
            inMap.put(outInvOrgId, bgs);

            Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
            outMap.put(inInvOrgId, bgs);

            Set<Long> inInvOrgSet = keyOutOrgIdValInInvOrgSetMap.computeIfAbsent(outKey, p -> Sets.newHashSetWithExpectedSize(16));
            inInvOrgSet.add(inInvOrgId);
        }

        // Debug dumps happen only when a debug value was configured in init.
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-00000", inMsgHandler);
        }

        // Merges structure across organizations per material, using which orgs received from each
        // sending key.
        rsDataSetX = rsDataSetX.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryStructMergeFunction(rsDataSetX.getRowMeta(), keyOutOrgIdValInInvOrgSetMap, false));
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@trans-StructMerge", inMsgHandler);
        }
        // isFlagEquation starts at 0 here and at 1 in pursInProcess; the flag function below is
        // also passed false here.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{new Field("isLeaf", DataType.IntegerType),
                        new Field("isFlagEquation", DataType.IntegerType)},
                new Object[]{0, 0});

        rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryFlagEquationFunction(rsDataSetX.getRowMeta(), false));

        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-FlagEquation", inMsgHandler);
        }
        // Transfer calculation per structure row across organizations, using the receiving-side
        // map.
        rsDataSetX = rsDataSetX.groupBy(new String[]{"level", "treepath", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .reduceGroup(new CostRecoveryTransCalcFunction(rsDataSetX.getRowMeta(), invOrgRelationMap, false));
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-11111-pre", inMsgHandler);
        }
        // Keeps only the structure columns needed to build transfer-out rows.
        DataSetX transOutDataSetX = rsDataSetX.select(new String[]{"periodId", "invOrgId", "level", "treepath", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd",
                "unitQty", "amountCoeff"});
        transOutDataSetX = transOutDataSetX.addFields(new Field[]{
                new Field("transOutOrgId", DataType.LongType),
                new Field("proTransInQty", DataType.BigDecimalType),
                new Field("proTransInAmt", DataType.BigDecimalType)
        }, new Object[]{0L, BigDecimal.ZERO, BigDecimal.ZERO});

        // Applies the sending-side map per material to the transfer-out rows.
        transOutDataSetX = transOutDataSetX.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryTransStructFunction(transOutDataSetX.getRowMeta(), keyOutOrgIdValInInvMap, false));
        if (StringUtils.isNotEmpty(debugValue)) {
            transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-22222", inMsgHandler);
        }
        transOutDataSetX = transOutDataSetX.addFields(new Field[]{
                new Field("transInQty", DataType.BigDecimalType),
                new Field("transInAmt", DataType.BigDecimalType)
        }, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        //计算发出组织/组织间调拨数量金额
        Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
        // Same function as for products, here reading the product transfer quantity and amount and
        // writing transInQty and transInAmt.
        fieldKey.put("proQtyKey", "proTransInQty");
        fieldKey.put("proAmtKey", "proTransInAmt");
        fieldKey.put("unitQtyKey", "unitQty");
        fieldKey.put("unitAmountCoeffKey", "amountCoeff");
        fieldKey.put("saveQtyKey", "transInQty");
        fieldKey.put("saveAmtKey", "transInAmt");
        // Grouped per receiving org, sending org and material.
        transOutDataSetX = transOutDataSetX.groupBy(new String[]{"invOrgId", "transOutOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(transOutDataSetX.getRowMeta(), crParams, fieldKey));
        if (StringUtils.isNotEmpty(debugValue)) {
            transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-33333", inMsgHandler);
        }

        //union往期单据的本期转出
        Set<Long> outMatIdSet = Sets.newHashSetWithExpectedSize(16);
        // Ids of earlier-period documents, used as the filter of the sca_halfprdhide query.
        Set<Long> outPerIdSet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> outInvOrgIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : preTransInDataSet.copy()) {
            outMatIdSet.add(row.getLong("materialId"));
            outInvOrgIdSet.add(row.getLong("transOutOrgId"));
            outPerIdSet.add(row.getLong("getHalfHidePeriodId"));
            // Logs inside the loop, so the growing set is printed once per document row.
            logger.info("\u5206\u5e03\u8c03\u5165\u5b58\u5728\u5f80\u671f\u7684\u7269\u6599\uff1a" + outMatIdSet.toString());
        }
        // Selects the stored structure of the sending org in the period given by each document's
        // getHalfHidePeriodId.
        QFilter preHalfprdhideFilter = new QFilter("storageorgunit.id", "in", outInvOrgIdSet);
        preHalfprdhideFilter.and("period.id", "in", outPerIdSet);
        preHalfprdhideFilter.and("material.id", "in", outMatIdSet);
        DataSet preHalfprdhideDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "halfprdhide", "sca_halfprdhide",
                "storageorgunit.id as invOrgId," +
                        "entryentity.level as level," +
                        "entryentity.treepath as treepath," +
                        "period.id as periodId," +
                        "material.id as materialId," +
                        "materialversion.id as materialVerId," +
                        "auxprop.id as materialAuxPropId," +
                        "entryentity.submaterial.id as subMaterialId," +
                        "entryentity.submaterialversion.id as subMertialVerId," +
                        "entryentity.submaterialauxprop.id as subMerialAuxPropId," +
                        "entryentity.element.id as elementId," +
                        "entryentity.subelement.id as subElementId," +
                        "entryentity.isunabsorb as isUnAbsorbd," +
                        "entryentity.qty as unitQty," +
                        "entryentity.amountcoeff as amountCoeff",
                preHalfprdhideFilter.toArray(), null);

        // An inner join keeps structure rows that match a document on sending org, material key
        // and period; the document's out period and receiving org replace periodId and invOrgId,
        // and its quantities become the product transfer values.
        DataSet preTransOutDataSet = preHalfprdhideDataSet.join(preTransInDataSet)
                .on("invOrgId", "transOutOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
                .on("periodId", "getHalfHidePeriodId")
                .select(new String[]{"level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                        "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd",
                        "unitQty", "amountCoeff"},
                        new String[]{"outPeriodId periodId",
                                "transInOrgId invOrgId",
                                "transOutOrgId",
                                "transInQty proTransInQty",
                                "transInAmt proTransInAmt"
                        }).finish();
        if (StringUtils.isNotEmpty(debugValue)) {
            DataSetXLogUtil.logDataSet(preTransOutDataSet, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutData", inMsgHandler);
        }
        DataSetX preTransOutDataSetX = session.fromInput(new DataSetInput(preTransOutDataSet));
        preTransOutDataSetX = preTransOutDataSetX.addFields(new Field[]{
                new Field("transInQty", DataType.BigDecimalType),
                new Field("transInAmt", DataType.BigDecimalType)
        }, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        // Same role mapping as for current-period documents.
        preTransOutDataSetX = preTransOutDataSetX.groupBy(new String[]{"invOrgId", "transOutOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(preTransOutDataSetX.getRowMeta(), crParams, fieldKey));
        if (StringUtils.isNotEmpty(debugValue)) {
            preTransOutDataSetX = DataSetXLogUtil.logDataSetX(preTransOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX", inMsgHandler);
        }
        // Current and earlier transfer-out rows together.
        transOutDataSetX = DataSetXHelper.union(transOutDataSetX, preTransOutDataSetX);
        if (StringUtils.isNotEmpty(debugValue)) {
            transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX-merge", inMsgHandler);
        }

        // Each structure row repeats the product transfer figures, so the maximum per period,
        // receiving org, sending org and material gives one value per document pair; the sum below
        // totals them per receiving product, e.g. 10 from one sender and 5 from another give 15.
        DataSetX transInQtyAmtForProDsx = transOutDataSetX.groupBy(new String[]{"periodId", "invOrgId", "transOutOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .max("proTransInQty")
                .max("proTransInAmt");
        if (StringUtils.isNotEmpty(debugValue)) {
            transInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(transInQtyAmtForProDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-44444", inMsgHandler);
        }

        DataSetX sumGroupByTransInQtyDataSetX = transInQtyAmtForProDsx.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .sum("proTransInQty").sum("proTransInAmt");
        if (StringUtils.isNotEmpty(debugValue)) {
            sumGroupByTransInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByTransInQtyDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-55555", inMsgHandler);
        }

        //汇总发出组织/组织间调拨数量金额
        DataSetX sumTransOutDataSetX = transOutDataSetX.groupBy(new String[]{"invOrgId", "level", "treepath", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .sum("transInQty")
                .sum("transInAmt");
        // Per structure row totals of the transferred quantity and amount from all senders.
        if (StringUtils.isNotEmpty(debugValue)) {
            sumTransOutDataSetX = DataSetXLogUtil.logDataSetX(sumTransOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-66666", inMsgHandler);
        }
        //暂存产品数量
        DataSetX cacheProQtyDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"}).max("preProQty").max("proQty");

        // Adds the transfer totals to the main rows and regroups them so each structure row
        // carries its received quantity and amount.
        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumTransOutDataSetX);
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-77777", inMsgHandler);
        }
        rsDataSetX = rsDataSetX.groupBy(new String[]{"invOrgId", "level", "treepath", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .sum("preQty")
                .sum("preAmount")
                .sum("finQty")
                .sum("finAmount")
                .sum("transInQty")
                .sum("transInAmt")
                .sum("actQtyForFinish")
                .sum("actAmountForFinish")
                .sum("actQtyForTrans")
                .sum("actAmountForTrans")
                .sum("actQtyForPurs")
                .sum("actAmountForPurs");

        // Product quantities cached before the union are joined back, as they were not part of the
        // sums.
        rsDataSetX = rsDataSetX.leftJoin(cacheProQtyDataSetX)
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(), new String[]{"preProQty", "proQty"});

        // Per-product transfer totals joined to every structure row of the product.
        rsDataSetX = rsDataSetX.leftJoin(sumGroupByTransInQtyDataSetX)
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(), new String[]{"proTransInQty", "proTransInAmt"});

        // Main rows are marked subEntryType 0 with no sending org.
        rsDataSetX = rsDataSetX.addFields(new Field[]{
                        new Field("subEntryType", DataType.IntegerType),
                        new Field("transOutOrgId", DataType.LongType),
                        new Field("periodId", DataType.LongType)
                },
                new Object[]{0, 0L, crParams.getPeriodId()});
        // Transfer-out rows are marked 1.
        transOutDataSetX = transOutDataSetX.addFields(new Field[]{
                new Field("subEntryType", DataType.IntegerType)
        }, new Object[]{1});

        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transOutDataSetX);


        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-88888", inMsgHandler);
        }
        //取转入的转出金额及数量
        transInQtyAmtForProDsx = transInQtyAmtForProDsx.addFields(new Field[]{
                new Field("subEntryType", DataType.IntegerType)
        }, new Object[]{11});
        // The per-pair product totals, marked 11, are appended to the same data set.
        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transInQtyAmtForProDsx);
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-99999", inMsgHandler);
        }
        //计算前子项期末,子项单位用量，金额系数，产品实际金额、数量
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{
                        new Field("addPreQty", DataType.BigDecimalType),
                        new Field("unitQty", DataType.BigDecimalType),
                        new Field("amountCoeff", DataType.BigDecimalType),
                        new Field("proActAmt", DataType.BigDecimalType),
                        new Field("proActQty", DataType.BigDecimalType),
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        // The rows include the five zero columns just added; costRecAccountCalc runs
        // CostRecoveryCalculateForTransInFunction on them next.
        return rsDataSetX;
    }

    /**
     * @param crParams
     * @param reportId
     * @param session
     * @param index
     * @param rsDataSetX
     * @param purInDataSet
     * @param keyInvOrgIdValCalOrgIdMap 收货库存业务组织映射成本核算组织
     * @return
     */
    private DataSetX pursInProcess(CostRecoveryParams crParams, Long reportId, JobSession session, int index, DataSetX rsDataSetX,
                                   DataSet purInDataSet, Map<Long, Long> keyInvOrgIdValCalOrgIdMap, String debugColName, String debugValue, IInfoMsgHandler inMsgHandler) {
        // Handles purchases between calc orgs: level rows are summed to calc org level, the
        // structure is merged and spread to the selling calc orgs through maps built from the
        // receipt rows, then joined back to the receipts. Returns main rows marked 0, sales-out
        // rows marked 2 and per-pair purchase totals marked 22; elapsed time is logged at the end.
        long start = System.currentTimeMillis();
        logger.info(reportId + "@" + index + "@:****\u8de8\u7ec4\u7ec7\u91c7\u8d2d  step1 -> start****");
        // Receiving inventory key to selling calc org to [qty, amount]; a repeat pair replaces the
        // earlier value.
        Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
        // Receiving calc org key to selling calc org to summed [qty, amount]; repeats are added,
        // e.g. 4 and 6 give 10.
        Map<String, Map<Long, BigDecimal[]>> calOrgRelationMap = Maps.newHashMapWithExpectedSize(16);

        // Selling key to receiving inventory org to [qty, amount]; repeats replace.
        Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
        // Selling key to the set of receiving calc orgs.
        Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap = Maps.newHashMapWithExpectedSize(16);
        // Selling key to receiving calc org to running [qty, amount] totals.
        Map<String, Map<Long, BigDecimal[]>> keyOutCalOrgIdValInCalOrgQtyAmtMap = Maps.newHashMapWithExpectedSize(16);
        for (Row row : purInDataSet.copy()) {
            Long materialId = row.getLong("materialId");
            Long materialVerId = row.getLong("materialVerId");
            Long materialAuxPropId = row.getLong("materialAuxPropId");
            Long inInvOrgId = row.getLong("invOrgId");
            Long outCalOrgId = row.getLong("salesCalOrgId");
            // An inventory org missing from the map gives a null calc org, which shows as "null"
            // in calOrgInKey and as a null key or member in the maps below.
            Long inCalOrgId = keyInvOrgIdValCalOrgIdMap.get(inInvOrgId);
            String inKey = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            String outKey = outCalOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            String calOrgInKey = inCalOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId;
            BigDecimal pursInQty = row.getBigDecimal("pursInQty");
            BigDecimal pursInAmt = row.getBigDecimal("pursInAmt");
            BigDecimal[] bgs = new BigDecimal[2];
            bgs[0] = pursInQty;
            bgs[1] = pursInAmt;
            //暂存收发关系
            Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey, p -> Maps.newHashMapWithExpectedSize(16));
            inMap.put(outCalOrgId, bgs);

            Map<Long, BigDecimal[]> calOrgInMap = calOrgRelationMap.computeIfAbsent(calOrgInKey, p -> Maps.newHashMapWithExpectedSize(16));
            // merge builds a new array for repeats, so the bgs arrays shared with the other maps
            // keep their values.
            calOrgInMap.merge(outCalOrgId, bgs, (a, b) -> new BigDecimal[]{a[0].add(b[0]), a[1].add(b[1])});

            Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
            outMap.put(inInvOrgId, bgs);

            Set<Long> inCalOrgSet = keyOutCalOrgIdValInCalOrgMap.computeIfAbsent(outKey, p -> Sets.newHashSetWithExpectedSize(16));
            inCalOrgSet.add(inCalOrgId);

            Map<Long, BigDecimal[]> outQtyAmtMap = keyOutCalOrgIdValInCalOrgQtyAmtMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
            BigDecimal[] tmpBgs = outQtyAmtMap.computeIfAbsent(inCalOrgId, p -> new BigDecimal[2]);
            // Totals start from zero through getBigDecimalOrZero because the array is created with
            // null elements.
            tmpBgs[0] = BigDecimalUtils.getBigDecimalOrZero(tmpBgs[0]).add(pursInQty);
            tmpBgs[1] = BigDecimalUtils.getBigDecimalOrZero(tmpBgs[1]).add(pursInAmt);
            outQtyAmtMap.put(inCalOrgId, tmpBgs);
        }

        // rsDataSetX keeps the inventory-org rows; calOrgIdRsDsx is the calc-org-level branch the
        // structure work is done on.
        DataSetX calOrgIdRsDsx = rsDataSetX;

        // Product quantities: the maximum per inventory org, since structure rows repeat them,
        // then summed over inventory orgs per calc org, e.g. 10 and 20 in two inventory orgs give
        // 30.
        DataSetX proQtyRsDsx = calOrgIdRsDsx.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .max("preProQty")
                .max("proQty")
                .max("proTransInQty")
                .max("proTransInAmt");
        if (StringUtils.isNotEmpty(debugValue)) {
            proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-aaaaa", inMsgHandler);
        }
        proQtyRsDsx = proQtyRsDsx.groupBy(new String[]{"calOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .sum("preProQty")
                .sum("proQty")
                .sum("proTransInQty")
                .sum("proTransInAmt");
        if (StringUtils.isNotEmpty(debugValue)) {
            proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-aaaaa-1", inMsgHandler);
        }

        // Structure rows summed per calc org across inventory orgs.
        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"calOrgId", "level", "treepath", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .sum("preQty")
                .sum("preAmount")
                .sum("finQty")
                .sum("finAmount")
                .sum("transInQty")
                .sum("transInAmt")
                .sum("actQtyForFinish")
                .sum("actAmountForFinish")
                .sum("actQtyForTrans")
                .sum("actAmountForTrans")
                .sum("actQtyForPurs")
                .sum("actAmountForPurs");
        if (StringUtils.isNotEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-bbbbb-0", inMsgHandler);
        }
        // An inner join, so structure rows with no product quantity row are dropped; the five zero
        // columns added next are inputs for the sum function.
        calOrgIdRsDsx = calOrgIdRsDsx.join(proQtyRsDsx)
                .on("calOrgId", "calOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(calOrgIdRsDsx.getRowMeta().getFieldNames(), new String[]{"preProQty", "proQty", "proTransInQty", "proTransInAmt"});
        if (StringUtils.isNotEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-bbbbb-1", inMsgHandler);
        }
        //计算前子项期末,子项单位用量，金额系数，产品实际金额、数量
        calOrgIdRsDsx = calOrgIdRsDsx.addFields(
                new Field[]{
                        new Field("addPreQty", DataType.BigDecimalType),
                        new Field("unitQty", DataType.BigDecimalType),
                        new Field("amountCoeff", DataType.BigDecimalType),
                        new Field("proActAmt", DataType.BigDecimalType),
                        new Field("proActQty", DataType.BigDecimalType),
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        //按核算组织汇总计算
        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"calOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryCalculateForTransSumFunction(calOrgIdRsDsx.getRowMeta(), crParams));
        if (StringUtils.isNotEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-ccccc-CalculateForTransSum", inMsgHandler);
        }
        //合并结构
        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryStructMergeFunction(calOrgIdRsDsx.getRowMeta(), keyOutCalOrgIdValInCalOrgMap, true));
        if (StringUtils.isNotEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-ccccc-StructMerge", inMsgHandler);
        }
        //算成本结构调整 need calOrgId
        calOrgIdRsDsx = calOrgIdRsDsx.addFields(
                new Field[]{new Field("isLeaf", DataType.IntegerType),
                        new Field("isFlagEquation", DataType.IntegerType)},
                new Object[]{0, 1});
        // Flag calculation grouped by calc org instead of inventory org, with the flag argument
        // true.
        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"calOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryFlagEquationFunction(calOrgIdRsDsx.getRowMeta(), true));
        if (StringUtils.isNotEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-ccccc-FlagEquation", inMsgHandler);
        }
        // Transfer calculation per structure row using calOrgRelationMap.
        calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[]{"level", "treepath", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .reduceGroup(new CostRecoveryTransCalcFunction(calOrgIdRsDsx.getRowMeta(), calOrgRelationMap, true));
        if (StringUtils.isNotEmpty(debugValue)) {
            calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-ddddd-pre", inMsgHandler);
        }
        // Structure columns for the sales-out rows.
        DataSetX salesOutDataSetX = calOrgIdRsDsx.select(new String[]{"calOrgId", "level", "treepath", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd",
                "unitQty", "amountCoeff"});

        salesOutDataSetX = salesOutDataSetX.addFields(new Field[]{
                new Field("salesCalOrgId", DataType.LongType),
                new Field("proPursInQty", DataType.BigDecimalType),
                new Field("proPursInAmt", DataType.BigDecimalType)
        }, new Object[]{0L, BigDecimal.ZERO, BigDecimal.ZERO});

        // Applies the selling-side quantity and amount totals per material.
        salesOutDataSetX = salesOutDataSetX.groupBy(new String[]{"materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryTransStructFunction(salesOutDataSetX.getRowMeta(), keyOutCalOrgIdValInCalOrgQtyAmtMap, true));
        if (StringUtils.isNotEmpty(debugValue)) {
            salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre", inMsgHandler);
        }
        // Receipts become a stream of the caller's session.
        DataSetX pursDataSetX = session.fromInput(new DataSetInput(purInDataSet));

        if (StringUtils.isNotEmpty(debugValue)) {
            pursDataSetX = DataSetXLogUtil.logDataSetX(pursDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre-2", inMsgHandler);
        }
        //关联采购入库数据
        salesOutDataSetX = salesOutDataSetX.join(pursDataSetX).on("calOrgId", "calOrgId").on("salesCalOrgId", "salesCalOrgId")
                .on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
                .select(new String[]{"level", "treepath", "materialId", "materialVerId", "materialAuxPropId",
                                "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd",
                                "unitQty", "amountCoeff"},
                        new String[]{"calOrgId", "invOrgId",
                                "salesCalOrgId",
                                "pursInQty proPursInQty",
                                "pursInAmt proPursInAmt"
                        });
        // The join kept rows that match a receipt on calc org, selling calc org and material key,
        // taking the receipt's inventory org, quantity and amount as proPursInQty and
        // proPursInAmt.
        if (StringUtils.isNotEmpty(debugValue)) {
            salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-eeeee-final", inMsgHandler);
        }
        // Target columns for the amount function below.
        salesOutDataSetX = salesOutDataSetX.addFields(new Field[]{
                new Field("pursInQty", DataType.BigDecimalType),
                new Field("pursInAmt", DataType.BigDecimalType)
        }, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
        // Role mapping: the function reads proPursInQty, proPursInAmt, unitQty and amountCoeff and
        // writes pursInQty and pursInAmt.
        fieldKey.put("proQtyKey", "proPursInQty");
        fieldKey.put("proAmtKey", "proPursInAmt");
        fieldKey.put("unitQtyKey", "unitQty");
        fieldKey.put("unitAmountCoeffKey", "amountCoeff");
        fieldKey.put("saveQtyKey", "pursInQty");
        fieldKey.put("saveAmtKey", "pursInAmt");
        // Grouped per calc org, inventory org, selling calc org and material.
        salesOutDataSetX = salesOutDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "salesCalOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(salesOutDataSetX.getRowMeta(), crParams, fieldKey));
        if (StringUtils.isNotEmpty(debugValue)) {
            salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-fffff", inMsgHandler);
        }
        // Maximum per receipt key, then summed per product below, e.g. two sellers with 8 and 2
        // give 10.
        DataSetX pursInQtyAmtForProDsx = salesOutDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "salesCalOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .max("proPursInQty")
                .max("proPursInAmt");
        if (StringUtils.isNotEmpty(debugValue)) {
            pursInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(pursInQtyAmtForProDsx, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-ggggg", inMsgHandler);
        }
        DataSetX sumGroupByPursInQtyDataSetX = pursInQtyAmtForProDsx.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .sum("proPursInQty").sum("proPursInAmt");

        if (StringUtils.isNotEmpty(debugValue)) {
            sumGroupByPursInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByPursInQtyDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-hhhhh", inMsgHandler);
        }
        //汇总采购调出数量金额
        DataSetX sumSalesOutDataSetX = salesOutDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "level", "treepath", "materialId", "materialVerId",
                        "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .sum("pursInQty")
                .sum("pursInAmt");
        // Per structure row purchase totals.
        if (StringUtils.isNotEmpty(debugValue)) {
            sumSalesOutDataSetX = DataSetXLogUtil.logDataSetX(sumSalesOutDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-iiiii", inMsgHandler);
        }

        // Main rows get zero purchase columns before caching and union so the sums below line up.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{
                        new Field("pursInQty", DataType.BigDecimalType),
                        new Field("pursInAmt", DataType.BigDecimalType),
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        //暂存产品数量
        DataSetX cacheProQtyDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .max("preProQty")
                .max("proQty")
                .max("proTransInQty")
                .max("proTransInAmt");

        // Adds the purchase totals to the main rows; the group below merges them per structure
        // row.
        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumSalesOutDataSetX);
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-jjjjj", inMsgHandler);
        }
        rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "level", "treepath", "materialId", "materialVerId",
                        "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId", "isUnAbsorbd"})
                .sum("preQty")
                .sum("preAmount")
                .sum("finQty")
                .sum("finAmount")
                .sum("transInQty")
                .sum("transInAmt")
                .sum("pursInQty")
                .sum("pursInAmt")
                .sum("actQtyForFinish")
                .sum("actAmountForFinish")
                .sum("actQtyForTrans")
                .sum("actAmountForTrans")
                .sum("actQtyForPurs")
                .sum("actAmountForPurs");

        // Cached product quantities joined back, as they were not part of the sums.
        rsDataSetX = rsDataSetX.leftJoin(cacheProQtyDataSetX)
                .on("calOrgId", "calOrgId")
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(), new String[]{"preProQty", "proQty", "proTransInQty", "proTransInAmt"});
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-kkkkk", inMsgHandler);
        }
        // Per-product purchase totals joined to every structure row of the product.
        rsDataSetX = rsDataSetX.leftJoin(sumGroupByPursInQtyDataSetX)
                .on("calOrgId", "calOrgId")
                .on("invOrgId", "invOrgId")
                .on("materialId", "materialId")
                .on("materialVerId", "materialVerId")
                .on("materialAuxPropId", "materialAuxPropId")
                .select(rsDataSetX.getRowMeta().getFieldNames(), new String[]{"proPursInQty", "proPursInAmt"});
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-lllll", inMsgHandler);
        }
        // Main rows are marked subEntryType 0 and get no selling calc org.
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{
                        new Field("subEntryType", DataType.IntegerType)
                }, new Object[]{0});

        rsDataSetX = rsDataSetX.addFields(new Field[]{
                new Field("salesCalOrgId", DataType.LongType),
        }, new Object[]{0L});
        // Sales-out rows are marked 2.
        salesOutDataSetX = salesOutDataSetX.addFields(
                new Field[]{
                        new Field("subEntryType", DataType.IntegerType)
                }, new Object[]{2});


        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, salesOutDataSetX);
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-mmmmm", inMsgHandler);
        }
        // Per-pair purchase totals are marked 22.
        pursInQtyAmtForProDsx = pursInQtyAmtForProDsx.addFields(new Field[]{
                new Field("subEntryType", DataType.IntegerType)
                }, new Object[]{
                        22 });
        rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, pursInQtyAmtForProDsx);
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-nnnnn", inMsgHandler);
        }
        //计算前子项期末,子项单位用量，金额系数，产品实际金额、数量
        rsDataSetX = rsDataSetX.addFields(
                new Field[]{
                        new Field("addPreQty", DataType.BigDecimalType),
                        new Field("unitQty", DataType.BigDecimalType),
                        new Field("amountCoeff", DataType.BigDecimalType),
                        new Field("proActAmt", DataType.BigDecimalType),
                        new Field("proActQty", DataType.BigDecimalType),
                },
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        // Final purchase calculation per calc org, inventory org and material.
        rsDataSetX = rsDataSetX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryCalculateForPursFunction(rsDataSetX.getRowMeta(), crParams));
        if (StringUtils.isNotEmpty(debugValue)) {
            rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue, "index:" + index + "@reportId:" + reportId + "@purins-xxxxx", inMsgHandler);
        }
        // Logs the elapsed milliseconds of the purchase step.
        logger.info(reportId + "@" + index + "@:****\u8de8\u7ec4\u7ec7\u91c7\u8d2d  step1 -> end****" + (System.currentTimeMillis() - start));
        return rsDataSetX;
    }

    /**
     * @description 获取不还原物料（包含 产品和半成品）
     * @param crParams
     * @param costaccountColl
     * @param unRecoveryMaterialIdMap 拼接的不能直接还原的物料，
     * @param unRecoverySubMaterialIdParternMap 拼接的不能直接还原的物料,处理(@xxx@)这样的格式
     */
    private void buildMatNotRecMap(CostRecoveryParams crParams, DynamicObject[] costaccountColl, Map<String, Set<Long>> unRecoveryMaterialIdMap, Map<String, Set<String>> unRecoverySubMaterialIdParternMap) {
        // The helper fills materials not to be restored straight into unRecoveryMaterialIdMap and
        // sub-materials into this local map; each sub-material id is then written as "@id@", e.g.
        // 123 becomes "@123@", under the same key.
        Map<String, Set<Long>> unRecoverySubMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
        CostRecoveryHelper.setUnRecoveryOrgMaterialIdSetting(logger, crParams, crParams.getCalcReportId(), costaccountColl, unRecoveryMaterialIdMap, unRecoverySubMaterialIdMap);
        for (Map.Entry<String, Set<Long>> entry : unRecoverySubMaterialIdMap.entrySet()) {
            Set<String> unReducSubMaterialStrs = new HashSet<>(entry.getValue().size());
            for (Long materialId : entry.getValue()) {
                unReducSubMaterialStrs.add(String.format("@%s@", materialId));
            }
            unRecoverySubMaterialIdParternMap.put(entry.getKey(), unReducSubMaterialStrs);
        }
    }

    /**
     * @description  获取不同层的物料
     * @param crParams, dataInputService, nestMatGroupsIds 嵌套组物料
     * @return Set集合的List
     */
    private List<Set<Long>> getMatLvlList(CostRecoveryParams crParams, CostRecDataInputService dataInputService, List<List<Long>> nestMatGroupsIds) {
        // Records a task entry, asks the input service for the levels (filling nestMatGroupsIds
        // and the tree paths), removes empty levels, then marks the entry "3" with a localized
        // message when nothing is left, or "4" with the nested group text otherwise; progress is
        // set to 10 in both cases.
        String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.GETMATLOWLEVEL.getValue());
        int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.GETMATLOWLEVEL, curItem, "2", null);
        Map<String, String> nestMatTreePaths = Maps.newHashMapWithExpectedSize(10);
        List<Set<Long>> matList = dataInputService.getMatLvlList(nestMatGroupsIds, nestMatTreePaths);

        //移除空层
        if( null!= matList){
            // Empty sets are collected first and removed after the loop, because removing from
            // matList while iterating it would throw ConcurrentModificationException.
            List<Set<Long>>  removeList = Lists.newArrayList();
            for (Set<Long> set: matList) {
                if( set.isEmpty() ){
                    removeList.add(set);
                }
            }
            // removeAll matches by equals, so every empty set in the list is removed.
            matList.removeAll(removeList);
        }

        FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2");
        if(CollectionUtils.isEmpty(matList)) {
            String errorMsg =  ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u4f4e\u9636\u7801\u5c42\u7ea7\u6570\u636e\u3002", "CostRecoveryV2Service_5", "macc-sca-algox", new Object[0]);
            FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(), FactCostReductCalcCheck.GETMATLOWLEVEL,
                    seq, errorMsg, 0L, "3");
        }else {
            String tipStr = getNestGroupTip(nestMatTreePaths, nestMatGroupsIds);
            FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.GETMATLOWLEVEL,
                    seq, "4", tipStr);
        }

        return matList;
    }

    /**
     * Returns null when there are no tree paths, even if nested groups exist; otherwise lists each
     * path, then each group in brackets with material numbers, or raw ids where no number is
     * found.
     */
    private String getNestGroupTip(Map<String, String> nestMatTreePaths, List<List<Long>> nestMatGroupsIds) {
        if (CadEmptyUtils.isEmpty(nestMatTreePaths)) {
            return null;
        }
        StringBuilder nestGroupTip = new StringBuilder();
        nestGroupTip.append(ResManager.loadKDString("\u5d4c\u5957\u8def\u5f84Num\uff1a", "DiffMaterialLvlCalcAction_14", "macc-sca-form", new Object[0]));
        nestGroupTip.append("\n");
        for (String path : nestMatTreePaths.values()) {
            nestGroupTip.append(path).append('\n');
        }

        if (CadEmptyUtils.isEmpty(nestMatGroupsIds)) {
            return nestGroupTip.toString();
        }

        Set<Long> materialIdSet = Sets.newHashSetWithExpectedSize(10);
        for (List<Long> nestGroup : nestMatGroupsIds) {
            materialIdSet.addAll(nestGroup);
        }
        Map<Long, String> curCalMatNumbers = getMateralMap(materialIdSet);
        nestGroupTip.append(ResManager.loadKDString("\u5d4c\u5957\u7ec4\uff1a", "CostRecoveryV2Service_1", "macc-sca-algox", new Object[0]));
        nestGroupTip.append("\n");
        for (List<Long> nestGroup : nestMatGroupsIds) {
            int i = 0;
            nestGroupTip.append("[");
            for (Long mat : nestGroup) {
                if (i != 0) {
                    nestGroupTip.append(",");
                }
                nestGroupTip.append(curCalMatNumbers.get(mat) == null ? (Object) mat : (Object) curCalMatNumbers.get(mat));
                i++;
            }
            nestGroupTip.append("]\n");
        }
        return nestGroupTip.toString();
    }

    /**
     * Does nothing unless isUsePreConstr is set; otherwise regenerates structure data through
     * BopHalfprdStructureEngineV2 and records the step, setting progress to 1.
     */
    private void reCalcReductParam(CostRecoveryParams crParams) {
        if(!crParams.isUsePreConstr()) {
            return;
        }
        String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.RECALCREDUCTPARAM.getValue());
        int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductItemEnum.RECALCREDUCTPARAM.getValue(),
                curItem, "2", null);
        BopHalfprdStructureEngineV2 bopHalfprdStructureEngine = new BopHalfprdStructureEngineV2();
        bopHalfprdStructureEngine.genBopHalfprdStructure(crParams);
        FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 1, "2");
        FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductItemEnum.RECALCREDUCTPARAM.getValue(),
                seq, "4");
    }

    /**
     * With null or empty materialIds clears everything of the period and records two task steps;
     * with ids only those materials are deleted and no task entries are written.
     */
    private void clearData(CostRecoveryParams crParams, Set<Long> materialIds) {
        String curItem = null;
        int seq = 0;
        if(CadEmptyUtils.isEmpty(materialIds)) {
            curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARPREDATA.getValue());
            seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CLEARPREDATA, curItem, "2", null);
        }

        //清除计算半成品半期产品
        QFilter clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
        // Next-period filter: calc orgs, cost accounts, prdorg when a manufacturing org is set,
        // and the given materials.
        clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
        if (crParams.getManuOrgId() != 0) {
            clearFilter.and("prdorg.id", "=", crParams.getManuOrgId());
        }
        //根据下期期初清除
        clearFilter.and("period.id", "=", crParams.getNextPeriodId());
        if(!CadEmptyUtils.isEmpty(materialIds)) {
            clearFilter.and("material.id", "in", materialIds);
        }
        DeleteServiceHelper.delete("sca_halfprdhide", new QFilter[] { clearFilter });

        //清除半成品结构单
        QFilter modifyFilter = new QFilter("ismodify", "=", Boolean.FALSE);
        // The same next-period filter plus ismodify false, so structure records marked as modified
        // are kept.
        DeleteServiceHelper.delete("sca_halfprdstructure", new QFilter[] { clearFilter, modifyFilter });

        if(CadEmptyUtils.isEmpty(materialIds)) {
            FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2");
            FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CLEARPREDATA, seq, "4");

            curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARCURRDATA.getValue());
            seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CLEARCURRDATA, curItem, "2", null);
        }

        //清除本期结构调整结果
        clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
        // The current-period filter uses manuorg rather than prdorg for the manufacturing org.
        clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
        if (crParams.getManuOrgId() != 0) {
            clearFilter.and("manuorg.id", "=", crParams.getManuOrgId());
        }
        clearFilter.and("period.id", "=", crParams.getPeriodId());
        if(!CadEmptyUtils.isEmpty(materialIds)) {
            clearFilter.and("material.id", "in", materialIds);
        }
        // Deletes this period's restoration results for the filter above.
        DeleteServiceHelper.delete("sca_costrecovry", new QFilter[] { clearFilter });

        if(CadEmptyUtils.isEmpty(materialIds)) {
            FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2");
            FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CLEARCURRDATA, seq, "4");
        }
    }

    /**
     * @description 成本结构还原计算前置检查
     * @param crParams
     */
    private boolean costRecCheck(CostRecoveryParams crParams) {
        // Runs the checks through ReductCheckHelper, which reports the number of failed checks
        // back through crParams; zero failures marks the entry "4" and returns true, otherwise the
        // failure text of the check result is attached and the entry is marked "3".
        String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CALCTASKCHECK.getValue());
        int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CALCTASKCHECK, curItem, "2", null);
        // The params are serialized to JSON and shrunk by changeSomeValue before being handed to
        // the check.
        String param = SerializationUtils.toJsonString(crParams);
        //特别处理，减少序列化的数据量大小
        param = CostRecoveryHelper.changeSomeValue(param);
        ReductCheckHelper.doCheck(param, crParams);
        int failCount = crParams.getCheckNoPassCount();
        FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2", false);
        if (failCount == 0) {
            FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CALCTASKCHECK, seq, "4");
        } else {
            Map<String, String> failMap = ReductCheckHelper.getCostReductCalcReportEntryFailInfo(crParams.getCheckResultId());
            // String.valueOf turns a missing message into the text "null".
            String notPassMsg = String.valueOf(failMap.get("notPassMsg"));
            FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(), FactCostReductCalcCheck.CALCTASKCHECK,
                    seq, notPassMsg, crParams.getCheckResultId(), "3");
        }
        return failCount == 0;
    }

    private void init(CostRecoveryParams crParams) {
        // The debug keyword has the form "column=value", e.g. "materialId=123"; with "a=b=c" only
        // a and b are used, and a keyword without "=" is ignored.
        String debugString = ScaDebugHelper.getDebugKeyword("sca_costrecovery");
        if (StringUtils.isNotEmpty(debugString)) {
            String[] ss = debugString.split("=");
            if (ss.length > 1) {
                crParams.setDebugColName(ss[0]);
                crParams.setDebugColValue(ss[1]);
            }
        }

        //物料取价计算小数精度获取成本物料参数中成本参数取价计算小数精度
        QFilter filter = new QFilter("key", "=", "costrec_matpreci");
        // Reads costrec_matpreci from im_invdbparam; with no record the precision already in
        // crParams stays.
        DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[]{filter});
        if (param != null) {
            // A value that getInt cannot read is logged and skipped, keeping the existing
            // precision.
            try {
                crParams.setMatPricise(param.getInt("value"));
            } catch (Exception ex) {
                logger.error("\u540e\u53f0\u53c2\u6570\u7ef4\u62a4\u7684\u7c7b\u578b\u4e0d\u5339\u914d\uff1a{}", "costrec_matpreci");
            }
        }
    }

    /**
     * Maps each given id to its material number; the DataSet is closed by try-with-resources, and
     * a null number becomes "null" through String.format.
     */
    private Map<Long, String> getMateralMap(Set<Long> allMaterialIdSet) {
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(10);
        try(DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE, "bd_material", "id,number",
                new QFilter[]{new QFilter("id", "in", allMaterialIdSet)}, null)) {
            for (Row row : matDs) {
                result.put(row.getLong("id"), String.format("%s", row.getString("number")));
            }
        }
        return result;
    }

    private CostRecDataInputService getDataInputService(CostRecoveryParams crParams) {
        CostRecBaseDataInputService service = null;
        // "aca" gets the Aca input service, any other value, null included, the Sca one; both
        // receive crParams before use.
        if("aca".equals(crParams.getAppnum())) {
            service = new AcaCostRecDataInputService();
        }else {
            service = new ScaCostRecDataInputService();
        }
        service.setCrParams(crParams);
        return service;
    }
}
