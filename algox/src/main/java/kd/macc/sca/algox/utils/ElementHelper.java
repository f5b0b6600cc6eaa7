/*
 * Static lookups that link cost objects, materials and sub-elements to cost elements through the
 * platform's query and business-data services. getElementInfos is the main path. It resolves a
 * cost type from the cost account and parses the collected sub-material triple. It then fetches
 * that material's default element pair from a remote service and left-joins cost objects with
 * effective calculation results, giving one element@subelement string per cost object. The other
 * methods are independent single queries, and no state is kept between calls.
 */
package kd.macc.sca.algox.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 获取要素相关辅助类
 */
public class ElementHelper {

    /***
     * 成本对象要素取值
     * 输入：所有需要获取要素值的成本对象id集合
     * 主料明细：主料(material)+BOM版本(matvers)+辅助属性(auxproperty)+计算生效日期(effectdate)+到期日期(expdate)+成本类型(costtype)
     * 辅料明细：主料+BOM版本+辅助属性+辅料的物料+要素
     * 未匹配到时取集合辅料的默认要素
     * 输出：一对一Map数据<成本对象id，要素@子要素>
     *
     * @param subMatInfo    集合辅料的属性
     */
    public static Map<String, String> getElementInfos(Set<Long> costObjectIds, String subMatInfo, Date bizDate,
                                                      Long costaccount, Long orgId, Long manuOrgId) {
        Map<String, String> elementInfos = new HashMap<>();
        // 成本对象id查询
        QFilter costObjectFilter = new QFilter("id", "in", costObjectIds);
        // Material, bomversion and auxpty are read here because they are the join keys matched
        // against the calculation results below.
        DataSet costObjectDataSet = QueryServiceHelper.queryDataSet(ElementHelper.class.getName() + ".getElementInfos",
                "cad_costobject", "id, material, bomversion, auxpty", new QFilter[]{costObjectFilter}, null);
        // 加载成本账户
        DynamicObject costaccountInfo = BusinessDataServiceHelper.loadSingle(costaccount, "cal_bd_costaccount");
        // 加载成本类型
        Long costTypeId = 0L;
        if (costaccountInfo != null) {
            costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccountInfo.getLong("id"), orgId, manuOrgId);
        }
        // Without a resolvable cost type, for example when the cost account does not load, an
        // empty map is returned before subMatInfo is parsed or anything else is queried.
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            return elementInfos;
        }
        DynamicObject costTypeInfo = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");

        // 解析集合辅料的属性【集合辅料物料id@辅料的bom版本@辅料的辅助属性】
        String[] subMatInfos = subMatInfo.split("@");
        // subMatInfo must hold at least three @-separated numbers; e.g. 100@200@300 gives material
        // 100, BOM version 200 and auxiliary property 300, while fewer parts or non-numeric text
        // throw.
        Long materialId = Long.parseLong(subMatInfos[0]);
        Long matvers = Long.parseLong(subMatInfos[1]);
        Long auxproperty = Long.parseLong(subMatInfos[2]);

        // 获取当前辅料的默认要素和子要素
        Set<Long> materialIds = new HashSet<>();
        materialIds.add(materialId);
        // Both defaults stay 0 when the service returns no pair for the material, so unmatched
        // cost objects then get 0@0.
        Long defaultSubelement = 0L;
        Long defaultElent = 0L;
        Map<Long, Long[]> matIdToPairMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad",
                "SubElementAndMatService", "getSubElementByOrg", new Object[]{orgId, materialIds, new Date(), true});
        if (matIdToPairMap.containsKey(materialId)) {
            // 获取子要素key 默认子要素  0要素  1子要素
            Long[] subelementId = matIdToPairMap.get(materialId);
            defaultSubelement = subelementId[1];
            defaultElent = subelementId[0];
        }

        // 计算生效结果集合
        QFilter mainMatFilter = new QFilter("expdate", ">=", bizDate);
        // Result rows must be effective on bizDate (effectdate <= bizDate <= expdate) and use the
        // cost type's master id. The entry filter limits them to the collected sub-material with
        // the same BOM version and auxiliary property.
        mainMatFilter.and(new QFilter("effectdate", "<=", bizDate));
        mainMatFilter.and(new QFilter("costtype", "=", costTypeInfo.getLong("masterid")));
        QFilter subMatFilter = new QFilter("entryentity.submaterial", "=", materialId);
        subMatFilter.and(new QFilter("entryentity.submatvers", "=", matvers));
        subMatFilter.and(new QFilter("entryentity.subauxproperty", "=", auxproperty));
        DataSet calcInfoDataSet = QueryServiceHelper.queryDataSet(ElementHelper.class.getName() + ".getElementInfos", "cad_calceffectiveresult",
                "material, matvers, auxproperty, entryentity.element element, entryentity.subelement subelement", new QFilter[]{mainMatFilter, subMatFilter}, null);
        // 两个dataset进行关联
        JoinDataSet joinDataSet = costObjectDataSet.join(calcInfoDataSet, JoinType.LEFT);
        // The left join keeps every cost object, and those without a matching result get null
        // element and subelement.
        joinDataSet.on("material", "material");
        joinDataSet.on("bomversion", "matvers");
        joinDataSet.on("auxpty", "auxproperty");
        DataSet costObjectElementDataSet = joinDataSet.select(new String[]{"id"},
                new String[]{"element", "subelement"}).finish();
        // Each put replaces any earlier entry for the same id, so when several results match one
        // cost object the last row read wins.
        for (Row row : costObjectElementDataSet) {
            // A row counts as matched only when element and subelement are both non-empty; e.g.
            // element 5 and subelement 7 give 5@7.
            if (!CadEmptyUtils.isEmpty(row.getString("element")) && !CadEmptyUtils.isEmpty(row.getString("subelement"))) {
                elementInfos.put(row.getString("id"), row.getString("element") + "@" + row.getString("subelement"));
            } else {
                elementInfos.put(row.getString("id"), defaultElent + "@" + defaultSubelement);
            }
        }

        return elementInfos;
    }

    /**
     * 获取这批物料的默认要素或子要素 并放map
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> matIds) {
        Map<Long, Long[]> matToSubEleMap = new HashMap<>(16);
        // A null or empty set skips the remote call and returns an empty map. Otherwise each array
        // holds the element at index 0 and the sub-element at index 1.
        if (null != matIds && !matIds.isEmpty()) {
            matToSubEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad",
                    "SubElementAndMatService", "getSubElementByOrg", new Object[]{orgId, matIds, new java.util.Date(), true});
        }
        return matToSubEleMap;
    }

    /**
     * 子要素获取要素
     */
    public static Long getElementBySubele(Long subelementId, Long elementtype) {
        // Finds the element-detail row that pairs this sub-element with the element type and
        // returns its element's master id, or 0 when no row matches.
        QFilter subelementFilter = new QFilter("subelement", QCP.equals, subelementId);
        subelementFilter.and(new QFilter("elementtype", QCP.equals, elementtype));
        DynamicObject elementAndSubelement = BusinessDataServiceHelper.loadSingle("cad_elementdetail", "element", new QFilter[]{subelementFilter});
        return elementAndSubelement == null ? 0L : elementAndSubelement.getLong("element.masterid");
    }

    /**
     * 是否物料子要素
     */
    public static boolean isMatSubElement(Long subelementId) {

        // True only when a sub-element with this id exists and its type is 001 or 002.
        QFilter subelementFilter = new QFilter("id", QCP.equals, subelementId);
        subelementFilter.and(new QFilter("type", QCP.in, Arrays.asList("001", "002")));
        return QueryServiceHelper.exists("cad_subelement", new QFilter[]{subelementFilter});
    }

    /**
     * 获取默认的物料子要素
     */
    public static Long getMatDefSubEle() {
        QFilter typeFilter = new QFilter("type", "=", "001");
        // Returns the id of the first type-001 sub-element flagged as default, or null when none
        // exists.
        QFilter isdefault = new QFilter("defaultvalue", "=", '1');
        DynamicObject subEle = QueryServiceHelper.queryOne("cad_subelement", "id", new QFilter[]{typeFilter, isdefault});

        return subEle == null ? null : subEle.getLong("id");
    }

    /**
     * 获取物料子要素
     */
    public static Set<Long> getMatSubEle() {
        Set<Long> matSubElement = new HashSet<>(16);
        // Uses the same 001/002 type set as isMatSubElement, and the result is empty when no
        // sub-element matches.
        QFilter matFilter = new QFilter("type", "in", Arrays.asList("001", "002"));
        DynamicObjectCollection sunEles = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{matFilter});
        for (DynamicObject subElement : sunEles) {
            matSubElement.add(subElement.getLong("id"));
        }
        return matSubElement;
    }
}
