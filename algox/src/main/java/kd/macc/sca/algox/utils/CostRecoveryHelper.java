/*
 * Static helpers for a cost recovery run, mostly filling or reading CostRecoveryParams.
 * setCommonAttribute completes the related cost accounts, calculation orgs, currency and amount
 * scale from the main cost account. The query helpers later filter by those related ids, so
 * setCommonAttribute has to run before them. afterCalc writes result query parameters onto the
 * task record. The other helpers gather materials that are not to be recovered, or that the user
 * modified, into maps keyed by org.
 */
package kd.macc.sca.algox.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 成本还原公共处理
 */
public class CostRecoveryHelper {

    /**
     * 缺省子要素为类型001的默认子要素，要素取其要素明细
     */
    public static void setDefaultElementId(CostRecoveryParams crParams) {
        // Without a default sub-element, neither default id is set and the params keep whatever
        // they held before.
        Long subElementId = ElementHelper.getMatDefSubEle();
        if (subElementId == null) {
            return;
        }
        crParams.setDefaultSubElementId(subElementId);
        // Takes the element of a single detail row found for the sub-element; with no detail row,
        // the default element id is left unset.
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[]{new QFilter("subelement", "=", subElementId)});
        if (detail != null) {
            crParams.setDefaultElementId(detail.getLong("element"));
        }
    }

    /**
     * 返回本次还原的成本账簿（id、calorg）；未给出关联账簿、关联核算组织、币别、金额精度时按成本账簿补齐
     */
    public static DynamicObject[] setCommonAttribute(CostRecoveryParams crParams) {
        Set<Long> costAccountIds = crParams.getRelationCostAccountIds();
        // With no related cost accounts given, the main cost account alone becomes the related set
        // and is stored back on the params.
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            costAccountIds = new HashSet<>();
            costAccountIds.add(crParams.getCostAccountId());
            crParams.setRelationCostAccountIds(costAccountIds);
        }
        DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id,calorg",
                new QFilter[]{new QFilter("id", "in", costAccountIds)});
        // Orgs come from the calorg of the cost accounts actually loaded, so an account id that
        // load does not find adds no org.
        if (CadEmptyUtils.isEmpty(crParams.getRelationCalOrgIds())) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject costAccount : costAccounts) {
                calOrgIds.add(costAccount.getLong("calorg.id"));
            }
            crParams.setRelationCalOrgIds(calOrgIds);
        }
        // 0 means no currency; a null lookup result is stored as 0 so the scale check below still
        // sees it as unset.
        if (crParams.getCurrencyId() == 0L) {
            Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(crParams.getCostAccountId());
            crParams.setCurrencyId(currencyId == null ? 0L : currencyId);
        }
        // The scale is fetched only while it is still 0 and a currency is known; without a
        // currency it stays 0.
        if (crParams.getAmtScale() == 0 && crParams.getCurrencyId() != 0L) {
            crParams.setAmtScale(CurrencyHelper.getAmtSacleByCurrencyId(crParams.getCurrencyId()));
        }
        return costAccounts;
    }

    /**
     * 去掉检查不需要的大集合，减少参数串大小
     */
    public static String changeSomeValue(String param) {
        // Other keys survive the round trip; removing a key that is absent has no effect.
        JSONObject json = JSONObject.parseObject(param);
        json.remove("leafMatIdsSet");
        json.remove("calcManuOrgIds");
        return json.toJSONString();
    }

    /**
     * 计算结束：成功时记录还原的产品数，并把结果查询参数写到任务记录的下一页参数
     */
    public static void afterCalc(boolean isFail, CostRecoveryParams crParams, Long checkResultId) {
        // calcReportId and checkResultId are put on success and on failure alike.
        JSONObject nextPage = new JSONObject();
        nextPage.put("calcReportId", crParams.getCalcReportId());
        nextPage.put("checkResultId", checkResultId);
        // Counts are added only for a successful run that has a report id; productsize sets the
        // success count, and every entry of the count map is merged into the JSON, replacing
        // same-named keys.
        if (!isFail && crParams.getCalcReportId() != null) {
            Map<String, Integer> suc = FactCostReductTaskHelper.getSucByCalcReportId(crParams.getCalcReportId());
            crParams.setSuccessCoCount(suc.get("productsize").longValue());
            nextPage.putAll(suc);
        }
        FactCostReductTaskHelper.updateNextPagePara(crParams.getTaskRecordId(), nextPage.toJSONString());
    }

    /**
     * 用户修改过的下期半成品结构单物料：核算组织 -> 物料
     */
    public static Map<Long, Set<Long>> getModifyMaterialIdSet(CostRecoveryParams crParams, Set<Long> materialIds) {
        // All conditions are combined with and: related orgs, related cost accounts, the next
        // period, the modified flag set, and the given materials.
        QFilter filter = new QFilter("org", "in", crParams.getRelationCalOrgIds());
        filter.and("costaccount", "in", crParams.getRelationCostAccountIds());
        filter.and("period", "=", crParams.getNextPeriodId());
        filter.and("ismodify", "=", Boolean.TRUE);
        filter.and("material", "in", materialIds);
        Map<Long, Set<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_halfprdstructure", "org.id org,material.id material", filter.toArray())) {
            // Groups materials by org; a material modified under several orgs appears under each
            // of them.
            result.computeIfAbsent(row.getLong("org"), k -> new HashSet<>()).add(row.getLong("material"));
        }
        return result;
    }

    /**
     * 实际成本还原设置中不还原的物料，key 为 核算组织@库存组织（按组织还原时库存组织为0）：
     * 类型1为产品不还原，类型2为作为子项时不再向下还原
     */
    public static void setUnRecoveryOrgMaterialIdSetting(Log logger, CostRecoveryParams crParams, Long reportId, DynamicObject[] costAccounts,
                                                         Map<String, Set<Long>> unRecoveryMaterialIdMap,
                                                         Map<String, Set<Long>> unRecoverySubMaterialIdMap) {
        Set<Long> costAccountIds = new HashSet<>();
        for (DynamicObject costAccount : costAccounts) {
            costAccountIds.add(costAccount.getLong("id"));
        }
        // The inventory org is part of the key only for the org-and-manufacturing-org dimension,
        // so org 10 with inventory org 20 gives key "10@20" there and "10@0" otherwise.
        boolean withInvOrg = SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(crParams.getCalDimension());
        // Filters only by the ids of the passed cost accounts, not by period or material.
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        for (DynamicObject row : QueryServiceHelper.query("sca_factcostreduction", "org.id org,entryentity.storageorgunit.id invorg,"
                + "entryentity.material.id material,entryentity.notrectype notrectype", filter.toArray())) {
            String key = row.getLong("org") + "@" + (withInvOrg ? row.getLong("invorg") : 0L);
            // notrectype "1" goes to the product map; any other value, including empty, goes to
            // the sub-material map.
            Map<String, Set<Long>> target = "1".equals(row.getString("notrectype")) ? unRecoveryMaterialIdMap : unRecoverySubMaterialIdMap;
            target.computeIfAbsent(key, k -> new HashSet<>()).add(row.getLong("material"));
        }
        logger.info(reportId + ":unRecovery " + unRecoveryMaterialIdMap + " sub " + unRecoverySubMaterialIdMap);
    }

    public static void logInfoIdSet(Log logger, String msg, Set<Long> idSet) {
        logger.info(msg + ":" + idSet);
    }
}
