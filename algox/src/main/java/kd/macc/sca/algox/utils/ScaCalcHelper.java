/*
 * Collects inputs for cost calculation: production allocation standards per cost center,
 * equivalent-unit ratios per cost object, and quantity snapshots for cost objects that share a
 * product group with given main cost objects. getMainJoinSideCalcResultInfo expands the main cost
 * objects through getMainJoinSideCostobjDsFromMainId. It then left-joins business status, planned
 * output, booked finished output and the previous period's result onto that set, and folds the
 * rows into a map keyed by main cost object id, then by related cost object id. The boolean and
 * summing helpers at the end read one inner map of that result, filtering on the product type
 * codes "C", "A" and "B". Every method is static, and the class keeps no state besides its logger.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CalcTaskType;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

public class ScaCalcHelper {
    private static final Log logger = LogFactory.getLog(ScaCalcHelper.class);

    /**
     * Returns cost center id strings mapped to an allocation standard code. For the two
     * finish-calculation task types, every cost center CostCenterHelper returns for the org gets
     * the fixed code "5". For period-end calculation, the map configured for the org and cost
     * account is copied in. Any other task type yields an empty map, but an empty period-end
     * configuration yields null, so callers must handle both outcomes.
     */
    public static Map<String, String> getProAllocStd(Long orgId, Long costAccountId,
        CalcTaskType taskType) {
        // 获取生产分摊标准: key:成本中心  value:分摊标准
        Map<String, String> resultMap = new HashMap<>(16);

        switch (taskType) {
            case FinishCalc:
            case RealtimeFinishCalc:
                List<Long> costCenters =
                    CostCenterHelper.getCostCenterByOrg(orgId, new Long[] {4L});
                // With no matching cost centers the result stays empty rather than null.
                if (CadEmptyUtils.isEmpty(costCenters)) {
                    break;
                }
                Map<String, String> proAllocStdMap = new HashMap<>(costCenters.size());
                for (Long costCenter : costCenters) {
                    proAllocStdMap.put(String.valueOf(costCenter),
                        "5");
                }
                resultMap.putAll(proAllocStdMap);
                break;
            case PeriodEndCalc:
                // 月末计算取核算组织、成本账簿下配置的生产分摊标准
                proAllocStdMap = ProAllocStdHelper.getProAllocStdMap(orgId, costAccountId,
                    "1", "sca");

                if (CadEmptyUtils.isEmpty(proAllocStdMap)) {
                    return null;
                }
                resultMap.putAll(proAllocStdMap);
                break;
            default:
                break;
        }

        return resultMap;
    }

    /**
     * Convenience overload that reads the ordinary equivalent columns rather than the
     * difference-calculation ones.
     */
    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId,
        Set<Long> manuOrgIds, List costObjectIds) {
        return getEquivalentMap(orgId, costAccountId, manuOrgIds, costObjectIds, false);
    }

    /**
     * Builds equivalent ratios from sca_equivalent rows for the given cost objects, narrowed to
     * manufacturing orgs only when manuOrgIds is non-empty. isDiff swaps both value columns for
     * their difference-calculation counterparts but aliases them to the same names, so the loop
     * below serves both modes unchanged.
     */
    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId,
        Set<Long> manuOrgIds, Collection<Object> costObjectIds, boolean isDiff) {
        // key为 成本对象id 对应总约当，或 成本对象id@子要素id 对应分项约当
        Map<String, BigDecimal> resultMap = new HashMap<>(16);

        // 查询约当比例表,按期间升序,后面的期间覆盖前面的
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filter.and("manuorg", "in", manuOrgIds);
        }
        filter.and("entryentity.costobject", "in", costObjectIds);

        String selectFields =
            "billno,period as periodId,entryentity.costcenter as costCenterId,entryentity.costobject as costObjectId,entryentity."
                + (isDiff ? "diffcalctotalvalen" : "totalvalen") + " as totalvalen,"
                + "entryentity.entryentitydetail.element as elementId,entryentity.entryentitydetail.subelement as subElementId,"
                + "entryentity.entryentitydetail." + (isDiff ? "diffcalcdetailvalen" : "detailvalen")
                + " as detailvalen";

        DataSet equivalentsDs = QueryServiceHelper.queryDataSet("CalcAction.initialEquivalent",
            "sca_equivalent", selectFields, filter.toArray(), "period asc");

        // Rows arrive in ascending period order, so a later period overwrites whatever an earlier
        // period stored under the same key.
        if (!equivalentsDs.isEmpty()) {
            String key;
            for (Row equivalent : equivalentsDs) {
                String costObjectId = equivalent.getString("costObjectId");
                BigDecimal totalValen = equivalent.getBigDecimal("totalvalen");
                key = costObjectId;
                // The total is written on every row, so a cost object's last row decides its
                // total.
                resultMap.put(key, totalValen);

                // 分项约当不为0时保留，否则移除
                BigDecimal detailValen = equivalent.getBigDecimal("detailvalen");
                // A zero or null detail deletes any detail an earlier row stored. Example: period
                // 1 gives object 100, sub-element 7 a detail of 3, storing "100@7"=3; a period 2
                // row with detail 0 then removes that key, so lookups fall back to the total under
                // "100".
                if (detailValen != null && BigDecimal.ZERO.compareTo(detailValen) != 0) {
                    String subElementId = equivalent.getString("subElementId");
                    key = String.format("%s@%s", costObjectId, subElementId);
                    resultMap.put(key, detailValen);
                }else {
                    String subElementId = equivalent.getString("subElementId");
                    key = String.format("%s@%s", costObjectId, subElementId);
                    resultMap.remove(key);
                }
            }
        }

        return resultMap;
    }

    /**
     * Looks up an equivalent ratio built by getEquivalentMap, preferring the sub-element entry and
     * falling back to the cost object total; returns null when neither key exists.
     */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> resultMap,
        Long costcenterId, Long costobjectId, Long subelementId) {
        // 分项约当为0 或者为null的不会存储在Map中
        // 优先从costObjectId@subElementId中取值, 如果没有, 则从CostObjectId中取值
        String key = String.format("%s@%s", costobjectId, subelementId);
        // For costobjectId 100 and subelementId 7 this tries "100@7" first, then "100".
        if (resultMap.containsKey(key)) {
            return resultMap.get(key);
        }
        key = String.valueOf(costobjectId);
        return resultMap.get(key);
    }

    /**
     * Delegates with null dates, so the start and end of periodId are used as the date range.
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId,
                                                                                           Long costAccountId, Long periodId, Long prePeriodId,
                                                                                           Set<Long> costobjectIds) {
        return getMainJoinSideCalcResultInfo(orgId, costAccountId, periodId, prePeriodId, costobjectIds,
            null, null);
    }

    /**
     * Returns ids of the cost objects tied to the given main objects with types "C", "A" and "B".
     * Because "C" is requested, every given main object is included as well. Passing false reads
     * the dataset itself, since it is not used again.
     */
    public static Set<Long> getMainJoinSideCostObjectIds(Long orgId, Set<Long> costobjectIds) {
        DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(orgId,
                costobjectIds, new String[]{"C", "A", "B"});

        return getLongIdSetFromDs(mainJoinSideDs, "costObjectId", false);
    }

    /**
     * Same as getMainJoinSideCostObjectIds but leaves out type "B" related objects; the given main
     * objects are still included because "C" is in the list.
     */
    public static Set<Long> getMainJoinCostObjectIds(Long orgId, Set<Long> costobjectIds) {
        DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(orgId,
                costobjectIds, new String[]{"C", "A"});

        return getLongIdSetFromDs(mainJoinSideDs, "costObjectId", false);
    }

    /**
     * Builds, for each main cost object, a map from related cost object id to a
     * CalcResultObjectInfo that carries product data and quantities for the date range.
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId,
                                                                                           Long costAccountId, Long periodId, Long prePeriodId,
                                                                                           Set<Long> costobjectIds, Date startDate, Date endDate) {
        // Without a start date, both bounds come from periodId and replace any endDate that was
        // passed in.
        if (startDate == null) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            startDate = dates[0];
            endDate = dates[1];
        }
        DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(orgId,
            costobjectIds, new String[]{"C", "A", "B"});

        // Reads a copy so that mainJoinSideDs can still be joined below; the ids limit the plan
        // and fact queries to these objects.
        Set<Long> calcMainJoinSideCostObjectSet = getLongIdSetFromDs(mainJoinSideDs, "costObjectId", true);

        DataSet costObjectStatusDs = getCostObjectStatus(costAccountId, costobjectIds);
        // Status is matched on the main cost object, so each related object takes its main
        // object's status. getCostObjectStatus only returns status "B" rows, so other statuses
        // arrive as null.
        mainJoinSideDs = mainJoinSideDs.leftJoin(costObjectStatusDs)
            .on("mainCostObjectId", "costobject").select(mainJoinSideDs.getRowMeta().getFieldNames(), new String[] {"bizstatus"}).finish();

        // Left joins keep each related object even when it has no plan, fact or prior-period row;
        // missing quantities arrive as null and are turned into zero in the loop.
        DataSet planDs = queryPlanDs(orgId,startDate, endDate, calcMainJoinSideCostObjectSet);
        mainJoinSideDs =
                mainJoinSideDs.leftJoin(planDs).on("costObjectId", "costObjectId")
                        .select(mainJoinSideDs.getRowMeta().getFieldNames(), new String[] {"pdcurrqty"}).finish();

        DataSet factDs = queryFactDs(orgId,startDate, endDate, calcMainJoinSideCostObjectSet);
        mainJoinSideDs =
                mainJoinSideDs.leftJoin(factDs).on("costObjectId", "costObjectId")
                        .select(mainJoinSideDs.getRowMeta().getFieldNames(), new String[] {"pdcompqty"}).finish();

        // The previous result is matched on both ids, because sca_calcresult holds the main object
        // on the header and the related object on the entry.
        DataSet preCalResultDs = queryPrePeriodDs(orgId, costAccountId, prePeriodId, costobjectIds);
        mainJoinSideDs =
                mainJoinSideDs.leftJoin(preCalResultDs).on("mainCostObjectId", "mainCostObjectId").on("costObjectId", "costObjectId")
                        .select(mainJoinSideDs.getRowMeta().getFieldNames(),
                                new String[] {"totalqty", "stdqty", "pdstartqty"})
                        .finish();

        Map<Long, Map<Long, CalcResultObjectInfo>> resultMap = Maps.newHashMapWithExpectedSize(costobjectIds.size());

        for (Row row : mainJoinSideDs) {
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            Long costobjectId = row.getLong("costObjectId");
            Long costcenterId = row.getLong("costcenter");
            Long materialId = row.getLong("material");
            // Objects under the same main object share one inner map, and a pair that appears on
            // several rows reuses the same info object.
            Map<Long, CalcResultObjectInfo> detailMap =
                resultMap.computeIfAbsent(mainCostObjectId, t -> Maps.newHashMapWithExpectedSize(10));
            CalcResultObjectInfo resultVo =
                detailMap.computeIfAbsent(costobjectId, t -> new CalcResultObjectInfo());
            // Status is set only when present, so a blank value never clears one already set.
            String bizStatus = row.getString("bizStatus");
            if (!CadEmptyUtils.isEmpty(bizStatus)) {
                resultVo.setBizStatus(bizStatus);
            }
            resultVo.setCostObjectId(costobjectId);
            resultVo.setCostCenterId(costcenterId);
            resultVo.setMaterialId(materialId);
            resultVo.setWeight(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("weight")));
            resultVo.setProductgroupId(row.getLong("productgroup"));
            // The add methods accumulate across rows for the same pair, while the set methods keep
            // the last row's value.
            resultVo.addStartQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdstartqty")));
            resultVo.addPlanQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcurrqty")));
            resultVo.addFinishQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcompqty")));
            resultVo.addStdQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("stdqty")));
            resultVo.addTotalQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("totalqty")));
            resultVo.setProductType(row.getString("producttype"));
        }
        return resultMap;
    }

    /**
     * Sums planned output quantity per cost object over bills with status "C" whose business date
     * lies in the inclusive range, for this org and the sca app.
     */
    private static DataSet queryPlanDs(Long orgId, Date startDate, Date endDate, Set<Long> costobjectIds) {
        QFilter qFilter = new QFilter("bizdate", "<=", endDate);
        qFilter.and("bizdate", ">=", startDate);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("accountorg", "=", orgId);
        qFilter.and("costobject", "in", costobjectIds);
        qFilter.and("appnum", "=", "sca");
        DataSet ds =
                QueryServiceHelper.queryDataSet("MatFinalCalcAction.queryPlanQty", "cad_plannedoutputbill",
                        "costobject costObjectId,qty pdcurrqty", qFilter.toArray(), null);
        return ds.groupBy(new String[] {"costObjectId"}).sum("pdcurrqty").finish();
    }

    /**
     * Same as queryPlanDs, but over finished output entries, filtered by book date and summed into
     * pdcompqty.
     */
    private static DataSet queryFactDs(Long orgId, Date startDate, Date endDate, Set<Long> costobjectIds) {
        QFilter qFilter = new QFilter("bookdate", "<=", endDate);
        qFilter.and("bookdate", ">=", startDate);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("org", "=", orgId);
        qFilter.and("entryentity.costobject", "in", costobjectIds);
        qFilter.and("appnum", "=", "sca");
        DataSet ds = QueryServiceHelper.queryDataSet("MatFinalCalcAction.queryFactDs", "cad_factnedoutputbill",
                "entryentity.costobject costObjectId,entryentity.qty pdcompqty", qFilter.toArray(), null);
        return ds.groupBy(new String[] {"costObjectId"}).sum("pdcompqty").finish();
    }

    /**
     * Reads the previous period's end quantity as this period's start quantity, together with
     * total and standard quantity, for entries whose caltype is "5". Taking the max per main and
     * related object pair collapses duplicates to one row, so the caller's left join cannot
     * multiply rows.
     */
    private static DataSet queryPrePeriodDs(Long orgId, Long costaccountId, Long prePeriodId, Set<Long> costobjectIds) {
        QFilter qFilter = new QFilter("period", "=", prePeriodId);
        qFilter.and("costaccount", "=", costaccountId);
        qFilter.and("org", "=", orgId);
        qFilter.and("entryentity.caltype", "=", "5");
        qFilter.and("costobject", "in", costobjectIds);

        DataSet ds = QueryServiceHelper.queryDataSet("MatFinalCalcAction.queryPrePeriodDs", "sca_calcresult",
                "costobject mainCostObjectId,entryentity.obj costObjectId, entryentity.totalqty totalqty,entryentity.stdqty stdqty,entryentity.pdendqty pdstartqty", qFilter.toArray(),
                null);
        return ds.groupBy(new String[] {"mainCostObjectId", "costObjectId"}).max("totalqty").max("stdqty")
                .max("pdstartqty").finish();
    }

    /**
     * Grouping drops the id column and duplicate rows; with status fixed to "B", each cost object
     * appears at most once in the caller's join.
     */
    private static DataSet getCostObjectStatus(Long costaccountId, Set<Long> costObjectIds) {
        // 查询成本对象在成本账簿下业务状态为B的记录
        QFilter commonQF = new QFilter("costobject", "in", costObjectIds);
        commonQF.and("costaccount", "=", costaccountId);
        commonQF.and("bizstatus", "=", "B");

        DataSet ds = QueryServiceHelper.queryDataSet("CalCostobjectAccount", "cad_costobjectaccount",
            "id, costobject,bizstatus", commonQF.toArray(), null);
        return ds.groupBy(new String[]{"costobject", "bizstatus"}).finish();
    }

    /**
     * Collects one column's Long values into a set, dropping duplicates. With isCopy true it
     * iterates a copy, so the caller can still use ds afterwards.
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * List counterpart of getLongIdSetFromDs; it keeps row order and duplicates.
     */
    public static List<Long> getLongIdListFromDs(DataSet ds, String colField, boolean isCopy) {
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        List<Long> longIdSet = Lists.newArrayList();
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * 根据主成本对象查询其关联的主联副产品成本对象信息
     * @param orgId 单据核算组织id
     * @param mainCostobjectIds 成本对象ids
     * @param productTypes 成本对象的产品类型
     * @return 主联副产品成本对象数据集
     */
    public static DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Set<Long> mainCostobjectIds, String[] productTypes) {
        // Main object rows alias id as both mainCostObjectId and costObjectId, and costcenter as
        // mainCostCenterId, so they carry the same main and related columns as the related rows
        // built below.
        QFilter filter = new QFilter("id", "in", mainCostobjectIds);

        DataSet mainCostobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject",
            "cad_costobject",
            "costcenter,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,"
                + "productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,"
                + "bomversion AS matversion,auxpty,weight,probill,isoutsource", filter.toArray(), null);
        DataSet mainJoinSideDs = null;
        //有产品组的成本对象才算主联副
        if (Arrays.asList(productTypes).contains("C")) {
            mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        } else {
            mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
        }
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        // Iterating a copy keeps mainJoinSideDs usable for the joins below.
        for (Row row : mainJoinSideDs.copy()) {
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
        }
        DataSet relaCostobjectDs = null;
        // Every filtered row adds to both sets, so both are empty only when no main object has a
        // product group; the result is then the empty filtered set.
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            relaCostobjectDs = mainJoinSideDs;
        } else {
            List<String> productTypeList = new ArrayList<>();
            productTypeList.addAll(Arrays.asList(productTypes));
            // Main objects come from mainCostobjectDs, so "C" is removed from the type filter used
            // for related objects.
            productTypeList.remove("C");
            QFilter relaFilter = new QFilter("org", "=", orgId);
            relaFilter.and("productgroup", "in", productgroupIds).and("srcbillnumber", "in", poNos).and("producttype", "in", productTypeList);
            relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult",
                    "cad_costobject",
                    "costcenter,id costObjectId,billno,srcbillnumber,"
                            + "productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,"
                            + "bomversion AS matversion,auxpty,weight,probill,isoutsource,mainproobj", relaFilter.toArray(), null);
            //未关联主产品的子产品成本对象,按产品组和来源单号匹配主产品
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
            // Related objects whose mainproobj is 0 are tied to a main object by equal product
            // group and source bill number. Example: main object 100 in group 9 with source bill
            // P1 picks up related object 300 that has mainproobj 0, group 9 and bill P1.
            if (!notHasRelaMainDs.isEmpty()) {
                notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDs)
                        .on("productgroup", "productgroup")
                        .on("srcbillnumber", "srcbillnumber")
                        .select(new String[] {"mainCostCenterId", "mainCostObjectId"},
                                new String[]{"costcenter", "costObjectId", "billno", "srcbillnumber",
                                        "productgroup", "producttype", "material", "materialnumber", "matunitprecision",
                                        "matversion", "auxpty", "weight", "probill", "isoutsource"})
                        .finish();
            } else {
                notHasRelaMainDs = null;
            }

            //主产品找到其关联的子产品-利用relaFilter筛选出来的子产品中主产品id匹配
            relaCostobjectDs = mainJoinSideDs.join(relaCostobjectDs)
                    .on("mainCostObjectId", "mainproobj")
                    .select(new String[] {"mainCostCenterId", "mainCostObjectId"},
                            new String[]{"costcenter", "costObjectId", "billno", "srcbillnumber",
                                    "productgroup", "producttype", "material", "materialnumber", "matunitprecision",
                                    "matversion", "auxpty", "weight", "probill", "isoutsource"})
                    .finish();

            // Related objects that name their main object through mainproobj were joined above by
            // that id, for example object 200 with mainproobj 100; the product-group matches are
            // appended to them.
            if (notHasRelaMainDs != null) {
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }

        }

        // Adds every given main object, including those without a product group, as a row that
        // points to itself.
        if (Arrays.asList(productTypes).contains("C")) {
            relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
        }
        return relaCostobjectDs;
    }

    /**
     * 判断指定产品类型的成本对象中是否存在完工数量不为0的
     * @param productGroupCostObjMap 同一个Productgroup下的不同主联产成本对象信息
     * @param productType 成本对象的主联副产类型
     * @return 存在完工数量不为0的返回true
     */
    public static boolean isContainsProductFacted(Map<Long, CalcResultObjectInfo> productGroupCostObjMap, String productType) {
        // Returns true on the first object of the given type whose finished quantity is non-zero,
        // negative values included; an empty map gives false.
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if (productType.equals(entry.getValue().getProductType())
                    && BigDecimal.ZERO.compareTo(entry.getValue().getFinishQty()) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any "C" or "A" object has a non-zero finished quantity.
     */
    public static boolean isHasMainJoinFacted(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        return isContainsProductFacted(productGroupCostObjMap, "C")
            || isContainsProductFacted(productGroupCostObjMap, "A");
    }

    /**
     * Returns false as soon as a "C" or "A" object has a positive end quantity. Zero or negative
     * end quantities count as finished, and an empty map gives true.
     */
    public static boolean isMainJoinAllFacted(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        for (CalcResultObjectInfo costobjectInfo : productGroupCostObjMap.values()) {
            //主/联产品存在大于0的期末数量则未全部完工
            if (("C".equals(costobjectInfo.getProductType())
                || "A".equals(costobjectInfo.getProductType()))
                && BigDecimal.ZERO.compareTo(costobjectInfo.getEndQty()) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when any object in the map has type "A".
     */
    public static boolean isContainsJoinProduct(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if ("A".equals(entry.getValue().getProductType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the end quantities of every object whose type is not "B", including objects with a null
     * type. Example: "C" 10, "A" 5 and "B" 2 give 15.
     */
    public static BigDecimal getMainAndJoinProEndQty(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        BigDecimal proEndQty = BigDecimal.ZERO;
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if (!"B".equals(entry.getValue().getProductType())) {
                proEndQty = proEndQty.add(entry.getValue().getEndQty());
            }
        }
        return proEndQty;
    }

    /**
     * Uses the same type filter as getMainAndJoinProEndQty but sums finished quantity instead.
     */
    public static BigDecimal getMainAndJoinProFinQty(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        BigDecimal proFinQty = BigDecimal.ZERO;
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if (!"B".equals(entry.getValue().getProductType())) {
                proFinQty = proFinQty.add(entry.getValue().getFinishQty());
            }
        }
        return proFinQty;
    }
}
