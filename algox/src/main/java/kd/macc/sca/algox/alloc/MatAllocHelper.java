/*
 * Supports material consumption allocation bills (entity sca_matalloc) in two ways. The doAlloc
 * overloads read allocation bills and compute, per cost center and cost driver, a value map keyed
 * "org@costcenter@costobject@material". The values come from completion, planned output,
 * resource-use, work-quantity or custom driver bills, and are handed in an AllocDataParameter to
 * MatAllocProcessor. The importAllocData overloads read approved consumption collection rows in
 * each cost account's current period and turn each row into a new allocation bill, priced from
 * accounting cost records or from material standard cost info, then save them. Value queries share
 * an itemMap of one bill's dimensions, while import helpers share the cost account map, the
 * result's reason map and the growing bill list.
 */
package kd.macc.sca.algox.alloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.enums.ScaAllocEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.sca.algox.utils.FormulaUtil;
import kd.macc.sca.algox.utils.MatCostHelper;

public class MatAllocHelper {

    private static final Log logger = LogFactory.getLog(MatAllocHelper.class);

    private static final String[] allocFields = new String[] {"id", "org", "costcenter", "resource", "costobject", "material", "facthour"};
    private static final String[] resFields = new String[] {"resType"};

    /**
     * COSTCENTER and COSTOBJECT are the allocclass values that getComplexCostDriverValue tests to
     * decide how a referenced driver's values are fetched; any other allocclass is handled as a
     * material driver.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    /**
     * Characters treated as formula operators in getComplexCostDriverValue; a token found in this
     * string is skipped rather than read as a cost driver id.
     */
    private static final String OPERATOR = "+-*/()";
    /**
     * Select list for consumption collection rows (sca_matusecollect) read in getImportData. The
     * aliases here, such as entryid, seq, material, isusematver, isuseauxpty, qty, outinvtype,
     * costobject and sourcebillentryid, are the names the import helpers read, so renaming one
     * means changing those readers as well.
     */
    public static final String fields = "id, billno, bizdate,bookdate, org, costcenter, biztype, appnum, sourcebillid, srcauditdate, auditdate,"
        + "entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.isenablematerialversion AS isusematver, entryentity.material.isuseauxpty AS isuseauxpty, "
        + "entryentity.material.name As materialname, entryentity.material.group AS materialgroup,"
        + "entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.lotcoderule AS lotcoderule,"
        + "entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location,"
        + "entryentity.outinvtype AS outinvtype,entryentity.costobject AS costobject, entryentity.unit AS unit,"
        + "entryentity.sourcebillentryid AS sourcebillentryid";

    //校验分配结果状态
    private static void validateAllocResultStatus(Set<Long> allocIds, AllocResult allocResult){
        // Selects the ids in allocIds whose bill still has an entry row with id greater than 1; an
        // id missing from this result is marked below.
        QFilter filter = new QFilter("id",QCP.in,allocIds);
        filter.and(new QFilter("entryentity.id",QCP.large_than,1L));
        DynamicObjectCollection entrys = QueryServiceHelper.query("sca_matalloc", "id", new QFilter[]{filter});
        // The processor's own reason map is reused when present so its reasons survive; a new map
        // is attached only when the processor returned none.
        Map<String,String> map = allocResult.getReasonMap();
        if(map == null) {
           map = new HashMap<>();
        }
        // Each id is matched by a linear scan over the query rows. Example: ids {5, 6} with rows
        // only for bill 5 leave 6 without a match.
        for(Long id : allocIds){
            boolean result = false;
            if(!CadEmptyUtils.isEmpty(entrys)){
                for(DynamicObject entry : entrys){
                   if(id.equals(entry.getLong("id"))){
                       result = true;
                       break;
                   }
                }
            }
            if(!result){
                // computeIfAbsent keeps a reason the processor already recorded for this id and
                // adds the "error" marker only when none exists.
                map.computeIfAbsent(id.toString(), s -> "error");
            }
        }
        allocResult.setReasonMap(map);
    }

    /**
     * Batch allocation: builds the parameter from the stored bills by id, runs the processor, then
     * marks each id whose bill has no entry row left.
     */
    public static AllocResult doAlloc(Set<Long> allocIds) {
        logger.info("材料耗用分配-批量分配：{}", allocIds.toString());

        AllocDataParameter param = wrapParam(allocIds);
        MatAllocProcessor allocProcessor = new MatAllocProcessor();
        AllocResult allocResult = allocProcessor.allocate(param);
        //校验分配结果状态
        validateAllocResultStatus(allocIds,allocResult);

        return allocResult;
    }

    //自定义分配状态
    public static AllocResult doAlloc(Set<Long> allocIds, String allocStatus) {
        logger.info("材料耗用分配-批量分配，可自定义分配状态：{}", allocIds.toString());

        AllocDataParameter param = wrapParam(allocIds);
        param.setAllocStatus(allocStatus);
        MatAllocProcessor allocProcessor = new MatAllocProcessor();
        AllocResult allocResult = allocProcessor.allocate(param);
        //校验分配结果状态
        validateAllocResultStatus(allocIds,allocResult);

        return allocResult;
    }

    /**
     * Real-time allocation of a single bill object already in memory; the parameter is built from
     * its fields instead of a query, and no entry-row check follows.
     */
    public static AllocResult doAlloc(DynamicObject alloc) {
        logger.info("材料耗用分配-单个实时分配：{}", alloc.getString("id"));
        AllocDataParameter param = wrapParam(alloc);

        MatAllocProcessor allocProcessor = new MatAllocProcessor();
        return allocProcessor.allocate(param);
    }

    /**
     * getCollData fills allocMap as a side effect and returns the driver map; both then feed the
     * shared builder. An empty id set makes getCollData return null and leaves allocMap empty.
     */
    private static AllocDataParameter wrapParam(Set<Long> allocIds) {
        Map<Long, Map<String, Object>> allocMap = new HashMap<>();
        Map<Long, Map<Long, Set<String>>> collDataMap = getCollData(allocIds, allocMap);
        return wrapParam(allocMap, collDataMap);
    }

    /**
     * Fills the same itemMap keys as getCollData except manuorg, matversion, auxpty and material
     * group. Org, costcenter, costdriver, material and costaccount are read as referenced objects,
     * so each must be set on the bill.
     */
    private static AllocDataParameter wrapParam(DynamicObject alloc) {
        Map<Long, Map<String, Object>> allocMap = new HashMap<>();
// 需适配(分配维度字段材料版本等)
        Map<String, Object> itemMap = allocMap.computeIfAbsent(alloc.getLong("id"), s -> new HashMap<>());

        DynamicObject org = alloc.getDynamicObject("org");
        Long ccId = alloc.getDynamicObject("costcenter").getLong("id");
        DynamicObject costdriver = alloc.getDynamicObject("costdriver");

        itemMap.put("id", alloc.getLong("id")); //取分配单ID
        itemMap.put("org", org.getLong("id"));
        itemMap.put("costcenter", ccId);

        DynamicObject period =  alloc.getDynamicObject("period");

        // Without a period, begindate, enddate and periodId are left out of the map entirely.
        if (period != null) {
            itemMap.put("begindate", alloc.getDynamicObject("period").getDate("begindate"));
            // The end date is capped at today, so a period still running only counts bills up to
            // now; a period ending next month yields today's date.
            Date endDate = MatAllocHelper.getMinDate(alloc.getDynamicObject("period").getDate("enddate"), new Date());
            itemMap.put("enddate", endDate);
            itemMap.put("periodId", period.getLong("id"));//期间
        }

        itemMap.put("stdnumber", costdriver.getString("number"));
        itemMap.put("costdriver", costdriver.getLong("id"));
        itemMap.put("material", alloc.getDynamicObject("material").getPkValue());
        itemMap.put("costaccount", alloc.getDynamicObject("costaccount").getPkValue());

        Map<Long, Map<Long, Set<String>>> collDataMap = new HashMap<>();
        // A single driver slot with an empty material set is recorded for this bill, the same
        // shape getCollData builds for each bill.
        Map<Long, Set<String>> driverMap = collDataMap.computeIfAbsent(alloc.getLong("id"), s -> new HashMap<>());
        Set<String> matSet = driverMap.computeIfAbsent(costdriver.getLong("id"), s -> new HashSet<>(16));

        return wrapParam(allocMap, collDataMap); 
    }

    /**
     * Shared builder: computes standard values once per cost center and cost driver pair and
     * stores them under "costcenter@costdriver" for the processor, together with the entity name
     * and the allocating user.
     */
    private static AllocDataParameter wrapParam(Map<Long, Map<String, Object>> allocMap, Map<Long, Map<Long, Set<String>>> collDataMap) {
        AllocDataParameter param = new AllocDataParameter();
        param.setCollDataMap(collDataMap);

        Map<String, Map<String, BigDecimal>> allocstdValueDataSets = new HashMap<>(16);
        for (Entry<Long, Map<String, Object>> entry : allocMap.entrySet()) {
            Map<String, Object> itemMap = entry.getValue();

            Long costDriverId = (Long) itemMap.get("costdriver");
            Long costcenterId = (Long)itemMap.get("costcenter");
            // Example: cost center 100 with driver 7 gives key "100@7". Bills sharing that pair
            // reuse one value map, the one computed from the first such bill met in map iteration
            // order.
            String costDriverkey = String.format("%s@%s", costcenterId,costDriverId);
            String stdNumber = String.valueOf(itemMap.get("stdnumber"));
            // The bill is skipped when its standard number is empty, it has no driver, or its pair
            // was already computed.
            if (StringUtils.isEmpty(stdNumber) ||CadEmptyUtils.isEmpty(costDriverId) ||allocstdValueDataSets.containsKey(costDriverkey)) {
                continue;
            }
            Map<String, BigDecimal> costCenterValues = getCostCenterValues(stdNumber, itemMap);
            // A null or empty value map is not stored, so a later bill with the same pair gets
            // another attempt using its own itemMap.
            if (CadEmptyUtils.isEmpty(costCenterValues)) {
                continue;
            }
            allocstdValueDataSets.put(costDriverkey, costCenterValues);
        }

        param.setAllocStdValueColls(allocstdValueDataSets);
        param.setProcessingAllocEntity("sca_matalloc");
        // The allocating user is the request's user id, or 1 when the context carries none.
        Object userId = RequestContext.get().getUserId();
        param.setAllocor(userId == null ? 1L : Long.parseLong(String.valueOf(userId)));

        return param;
    }


    /**
     * 获取分配成本中心的取值
     * 按预设标准统计
     * 根据成本驱动的取数公式，获取成本驱动值
     *
     * @param stdNumber 标准编号
     * @param itemMap 分配上下文信息，根据当前分配单数据，获取分配标准值
     *
     * @return 成本中心的取值
     */
    private static Map<String, BigDecimal> getCostCenterValues(String stdNumber, Map<String, Object> itemMap) {
        // The result stays null when a resource-based case finds no resource of the wanted types;
        // every other branch returns what its query helper returns, which may itself be null or
        // empty.
        Map<String, BigDecimal> costCenterValues = null;

        // Built-in driver numbers select a query as labelled by their comments; any other number
        // is treated as a custom driver and resolved through its cad_costdriver row.
        switch (stdNumber) {
            case "CD_SCA000001_sys": //完工数量（非外协）
                costCenterValues = getCompeteBillDataBy(itemMap,false);
                break;

            case "CD_SCA000007_sys": //完工数量（外协）
                costCenterValues = getCompeteBillDataBy(itemMap,true);
                break;

            case "CD_SCA000002_sys": //计划产出数量
                costCenterValues = getPlanBillDataBy(itemMap, "qty");
                break;

            case "CD_SCA000003_sys": //在产数量
                costCenterValues = getPlanBillDataBy(itemMap, "wipqty");
                break;

            case "CD_SCA000005_sys": //设备、工装、刀具、模具的工时
                //通过资源类型筛选资源
                Set<String> resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_equipment"); //设备
                resTypeSet.add("mpdm_toolsresource"); //工装
                resTypeSet.add("mpdm_toolequip"); //刀具
                resTypeSet.add("mpdm_mould"); //模具
                Set<Long> resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                // The empty last argument adds no outsourcing condition, so this case counts hours
                // of outsourced and non-outsourced cost objects alike.
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "");
                break;

            case "CD_SCA000006_sys": //人员工时（非外协）
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson"); //人员
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                //是否外协，0-否，1-是
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "0");
                break;

            case "CD_SCA000008_sys": //人员工时（外协）
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson"); //人员
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "1");
                break;

            case "CD_SCA000010_sys": //总工时（非外协）
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson"); //人员
                resTypeSet.add("mpdm_equipment"); //设备
                resTypeSet.add("mpdm_toolsresource"); //工装
                resTypeSet.add("mpdm_toolequip"); //刀具
                resTypeSet.add("mpdm_mould"); //模具
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "0");
                break;

            case "CD_SCA000011_sys": //总工时（外协）
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson"); //人员
                resTypeSet.add("mpdm_equipment"); //设备
                resTypeSet.add("mpdm_toolsresource"); //工装
                resTypeSet.add("mpdm_toolequip"); //刀具
                resTypeSet.add("mpdm_mould"); //模具
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "1");
                break;

            case "CD_SCA000012_sys": //返修数量
                costCenterValues = getReworkCompeteBillDataBy(itemMap);
                break;
            default:// 自定义成本驱动
                costCenterValues = getAllocDataByDiyCostDrive(itemMap);
                break;
        }

        return costCenterValues;
    }

    /**
     * Public entry for one itemMap: computes the value map from its stdnumber and converts it into
     * a five-column DataSet, or null when no values exist. getComplexCostDriverValue calls this
     * for cost-object drivers after rewriting the map's driver fields.
     */
    public static DataSet getCostDriverValue(Map<String, Object> itemMap) {
        String stdNumber = String.valueOf(itemMap.get("stdnumber"));
        Map<String, BigDecimal> costCenterValues = getCostCenterValues(stdNumber, itemMap);
        return buildDsResult(costCenterValues);
    }

    /**
     * Each key "org@costcenter@costobject@material" is split into the first four columns and its
     * value goes into the fifth; "1@2@30@400" with value 5 becomes [1, 2, 30, 400, 5], the parts
     * being the split strings.
     */
    private static DataSet buildDsResult(Map<String, BigDecimal> costCenterValues) {
        if (CadEmptyUtils.isEmpty(costCenterValues)) {
            return null;
        }
        List<Object[]> dataList = new ArrayList<>(10);
        for (Map.Entry<String, BigDecimal> entry : costCenterValues.entrySet()){
            Object[] arr = new Object[5];
            String key =  entry.getKey();
            // A blank key still adds a row, with all five columns left null.
            if (StringUtils.isNotBlank(key)) {
                String[] split = key.split("@");
                if (split != null) {
                    System.arraycopy(split, 0, arr, 0, split.length);
                    arr[4] = entry.getValue();
                }
            }
            dataList.add(arr);
        }
        Iterator<Object[]> iterator = dataList.iterator();
        // Rows are served from the in-memory list through an iterator with the column layout from
        // getRowMeta, so the key parts must follow that column order.
        DataSet ds = Algo.create("kd.macc.sca.algox.alloc.MatAllocHelper").createDataSet(iterator,getRowMeta());
        return ds;
    }

    private static RowMeta getRowMeta(){
        List<Field> field = getRowMetaField();
        RowMeta meta = new RowMeta(field.toArray(new Field[0]));
        return meta;
    }

    /**
     * Column order org, costcenter, costobject, material, value matches the key layout produced by
     * the value queries and consumed by buildDsResult.
     */
    private static List<Field> getRowMetaField(){
        List<Field> field = new ArrayList<>();
        field.add(new Field("org", DataType.LongType));
        field.add(new Field("costcenter", DataType.LongType));
        field.add(new Field("costobject", DataType.LongType));
        field.add(new Field("material", DataType.LongType));
        field.add(new Field("value", DataType.BigDecimalType));
        return field;
    }

    /**
     * Reads all listed bills in one query and fills allocMap with one itemMap per bill id,
     * including period dates, driver number and material dimensions. Returns null for an empty id
     * set, leaving allocMap untouched.
     */
    private static Map<Long, Map<Long, Set<String>>> getCollData(Set<Long> allocIds, Map<Long, Map<String, Object>> allocMap){
        if (CadEmptyUtils.isEmpty(allocIds)) {
            return null;
        }

        String algoKey = "kd.macc.sca.algox.alloc.MatAllocHelper.getCollData";
        QFilter allocFilter = new QFilter("id", QCP.in, allocIds);
        DataSet allocDataSet = QueryServiceHelper.queryDataSet(algoKey + "1", "sca_matalloc",
            "id, org,manuorg, costaccount, material,matversion,auxpty,material.group materialgroup,period.id periodId,period.begindate begindate,period.enddate enddate,"
                + "costcenter,costobject,costdriver,costdriver.number stdnumber,appnum",
            new QFilter[] {allocFilter}, null);

        DataSet allocCopyDataSet = allocDataSet.copy();

        Iterator<Row> it = allocCopyDataSet.iterator();
        String appnum = "sca";

        Map<Long, Map<Long, Set<String>>> dataMap = new HashMap<>();
        while (it.hasNext()) {
            Row row = it.next();

            Long costdriverId = row.getLong("costdriver");
            Long id = row.getLong("id");

// 需适配(分配维度字段)
            Map<String, Object> itemMap = allocMap.computeIfAbsent(row.getLong("id"), s -> new HashMap<>());
            itemMap.put("id", id);
            itemMap.put("org", row.getLong("org"));
// 需适配(分配维度字段)
            itemMap.put("manuorg", row.getLong("manuorg"));
            itemMap.put("costaccount", row.getLong("costaccount"));
            itemMap.put("costcenter", row.getLong("costcenter"));
            itemMap.put("begindate", row.getDate("begindate"));
            itemMap.put("periodId", row.getLong("periodId"));//期间
            // As in the single-bill path, the end date is the earlier of the period end and now.
            Date endDate = MatAllocHelper.getMinDate(row.getDate("enddate"), new Date());
            itemMap.put("enddate", endDate);
            itemMap.put("stdnumber", row.getString("stdnumber"));
            itemMap.put("costdriver", costdriverId);
// 需适配(分配维度字段)
            itemMap.put("material", row.getLong("material"));
            itemMap.put("matversion", row.getLong("matversion"));
            itemMap.put("auxpty", row.getLong("auxpty"));
            itemMap.put("materialgroup", row.getLong("materialgroup"));
            // Records a driver slot with an empty material set per bill, mirroring the single-bill
            // wrapParam.
            dataMap.computeIfAbsent(id, s -> new HashMap<>()).computeIfAbsent(costdriverId, s-> new HashSet<>());
        }

        return dataMap;
    }

    /**
     * Sums a planned output bill field per cost object of approved bills; qtyFields names both the
     * column read and which date rule applies.
     */
    private static Map<String, BigDecimal> getPlanBillDataBy(Map<String, Object> allocMap, String qtyFields) {
        String selectFields = "id,accountorg org,costcenter,costobject,costobject.material material," + qtyFields + " value";

        QFilter filter = QFilter.of("billstatus = 'C' and accountorg = ? and costcenter = ? ", allocMap.get("org"), allocMap.get("costcenter"));

        // "qty" is counted only within the period; any other field (wipqty from the caller) takes
        // every approved bill dated up to the end date, with no lower bound.
        if ("qty".equals(qtyFields)) {
            filter.and(QFilter.of("bizdate >= ? and bizdate <= ?", allocMap.get("begindate"), allocMap.get("enddate")));
        } else {
            filter.and(QFilter.of("bizdate <= ?", allocMap.get("enddate")));
        }

        // Cost objects whose product is the allocated material itself are left out of the base.
        Object allocMatId = allocMap.get("material");
        if (allocMatId != null) {
            filter.and(new QFilter("costobject.material", QCP.not_equals, allocMatId));
        }
        // Only bills with appnum "sca" count toward the values.
        filter.and(new QFilter("appnum",QCP.equals,"sca"));


        return queryStdValDataBy("cad_plannedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * Completion quantities per cost object within the period; isOutSource chooses whether only
     * outsourced or only non-outsourced cost objects are counted.
     */
    private static Map<String, BigDecimal> getCompeteBillDataBy(Map<String, Object> allocMap,boolean isOutSource) {
        String selectFields = "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
        QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
            allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate"));
        Object allocMatId = allocMap.get("material");
        if(allocMatId != null) {
            filter.and(new QFilter("material",QCP.not_equals,allocMatId));
        }
        filter.and(new QFilter("appnum",QCP.equals,"sca"));
        // A boolean comparison, so false excludes outsourced cost objects and true keeps only
        // them.
        filter.and("entryentity.costobject.isoutsource","=",isOutSource);

        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
    }
    /**
     * 获取返修入库单同成品入库单，区别在于返修入库的成本对象是否是返修
     */
    private static Map<String, BigDecimal>  getReworkCompeteBillDataBy(Map<String, Object> allocMap){
        // Same query as getCompeteBillDataBy, but the last condition keeps only cost objects
        // flagged isrework and no outsourcing condition is applied.
        String selectFields = "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
        QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate"));
        Object allocMatId = allocMap.get("material");
        if(allocMatId != null) {
            filter.and(new QFilter("material",QCP.not_equals,allocMatId));
        }
        filter.and(new QFilter("appnum",QCP.equals,"sca"));
        filter.and(new QFilter("entryentity.costobject.isrework", QCP.equals,true));

        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);

    }

    /**
     * Validity filter for dated rows: effectdate on or before the period end and expdate strictly
     * after it. A row expiring exactly on the period end is dropped, while one effective from that
     * day is kept.
     */
    public static QFilter getEffectDateFilter(Long periodId) {
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", QCP.less_equals, date);
        dateFilter.and("expdate", QCP.large_than, date);
        return dateFilter;
    }

    /**
     * 根据会计期间，获得会计期间的结束日期，期间不存在时取当前日期
     * @param periodId 会计期间
     *
     * @return 会计期间的结束日期
     */
    private static Date getEndDateByPeriod(Long periodId) {
        // When no period has this id, for example periodId 0, today's date is returned instead.
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * 根据查询条件，获取该分配单的成本中心值
     *
     * @param entity 实体编号
     * @param selectFields 查询字段
     * @param filter 过滤条件
     * @param allocMap 分配上下文信息，根据当前分配单数据，获取分配标准值
     *
     * @return 成本中心对应的取值
     */
    private static Map<String, BigDecimal> queryStdValDataBy(String entity, String selectFields, QFilter filter, Map<String, Object> allocMap) {

        // Shared tail of the standard-value queries. selectFields must alias org, costcenter,
        // costobject, material and value, because the join, the grouping and the key below use
        // those names.
        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet(
            "MatAllocHelper.queryStdValDataBy", entity, selectFields, new QFilter[] {filter}, null);

        // Cost object ids are read from a copy so the original dataset stays available for the
        // join that follows.
        Set<Long> settleObject = new HashSet<>(32);
        allocstdValueDataSet.copy().forEach((row) -> {
            settleObject.add(row.getLong("costobject"));
        });
        // costaccount must be present in allocMap; it is converted through toString and
        // Long.valueOf. The lookup returns only this account's cost object rows whose bizstatus is
        // "B".
        DataSet costObjectBizStatusDataSet = getCostObjectAccountDataSet(Long.valueOf(allocMap.get("costaccount").toString()), settleObject);

        // Left join: cost objects without such a row keep a null bizstatus and stay in; those with
        // one are dropped in the loop below.
        DataSet withCostObjectBizStatus = allocstdValueDataSet.leftJoin(costObjectBizStatusDataSet).on("costobject", "costobject")
            .select(new String[]{"org", "costcenter", "costobject", "material", "value", "bizstatus"}).finish();

        // bizstatus is part of the group key only so it survives the grouping; values are summed
        // per org, cost center, cost object and material.
        GroupbyDataSet groupDataSet = withCostObjectBizStatus.select("org,costcenter,costobject,material,value,bizstatus").groupBy(new String[]{"org", "costcenter", "costobject", "material","bizstatus"});
        groupDataSet.sum("value");
        DataSet groupbyValueDataSet = groupDataSet.finish();
        Map<String, BigDecimal> costCenterValues = new HashMap<>();

        for (Row row : groupbyValueDataSet) {
            if ("B".equals(row.getString("bizstatus"))) {
                continue;
            }

            // Positions 0 to 3 are the group fields in groupBy order, which gives org, costcenter,
            // costobject and material.
            String key = row.getString(0) + "@" + row.getString(1) + "@" + row.getString(2) + "@" + row.getString(3);
            BigDecimal value = row.getBigDecimal("value");
            // Groups whose values sum to zero are left out, for example +5 and -5 booked for one
            // cost object.
            if (value.doubleValue() == 0D) continue;
            costCenterValues.put(key, value);
        }

        return costCenterValues;
    }

    private static DataSet getCostObjectAccountDataSet(Map<String, Object> allocMap) {
        List<QFilter> qf = new ArrayList<QFilter>();
        qf.add(new QFilter("costaccount", "=", allocMap.get("costaccount")));

        DataSet costObjectBizStatusDataSet = QueryServiceHelper.queryDataSet(
            "MatAllocHelper.queryStdValDataBy", "cad_costobjectaccount",
            "costobject, bizstatus", qf.toArray(new QFilter[] {}), null);
        return costObjectBizStatusDataSet;
    }

    private static DataSet getCostObjectAccountDataSet( Long costaccount, Set<Long> costobjects ) {
        List<QFilter> qf = new ArrayList<QFilter>();
        qf.add(new QFilter("costaccount", "=", costaccount));
        qf.add(new QFilter("bizstatus", "=", "B"));

        qf.add(new QFilter("costobject", "in", costobjects));
        DataSet costObjectBizStatusDataSet = QueryServiceHelper.queryDataSet(
                "MatAllocHelper.queryStdValDataBy", "cad_costobjectaccount",
                "costobject, bizstatus", qf.toArray(new QFilter[] {}), null);
        return costObjectBizStatusDataSet;
    }


    /**
     * 根据资源类型，获取资源集合
     *
     * @param types 资源类型
     *
     * @return 资源集合
     */
    private static Set<Long> getResourceFromType(Set<String> types) {
        // Approved resources (status "C") having an entry whose itemclasstype is one of the given
        // entity names; each resource id is collected once.
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and("resourcesentryentity.itemclasstype", QCP.in, types);
        DataSet ds = QueryServiceHelper.queryDataSet(
            "kd.macc.cad.algox.alloc.AcaMatAllocHelper.getRourceDs", "mpdm_resources", "id", new QFilter[] {filter}, null);
        Set<Long> resourceIds = new HashSet<>(32);
        while (ds.hasNext()) {
            resourceIds.add(ds.next().getLong("id"));
        }
        return resourceIds;
    }

    /**
     * 根据指定取值字段，统计报工数据的资源耗用值
     *
     * @param allocMap 分配上下文信息，根据当前分配单数据，获取分配标准值
     * @param resourceIds 资源ID的集合
     * @param valueField 取值字段
     * @param isOutSource 是否外协，0：否，1：是
     *
     * @return 每个报工单的分录对应的报工分录物料的耗费量
     */
    private static Map<String, BigDecimal>  getResourceBillQtyBy(Map<String, Object> allocMap, Set<Long> resourceIds, String valueField, String isOutSource) {
        // Hours from approved resource-use bills in the period, summed per cost object. valueField
        // names the entry column read under the alias facthour.
        String algoKey = "kd.macc.sca.algox.alloc.MatAllocHelper.getResourceBillQtyBy2";

        String selectFields = "id,org,costcenter,resource,entryentity.costobject costobject,entryentity.material material,entryentity.workhour as workhour,entryentity."
            + valueField + " facthour";

        QFilter filter = QFilter.of("billstatus = 'C' and org = ? "
            + "and costcenter = ? and bookdate >= ? and bookdate <= ?", allocMap.get("org"),
            allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate"));


        Object allocMatId = allocMap.get("material");
        if(allocMatId != null) {
            filter.and(new QFilter("entryentity.material",QCP.not_equals,allocMatId));
        }

        filter.and(new QFilter("appnum",QCP.equals,"sca"));

        // An empty resource set adds no resource condition; the callers in this class return early
        // instead of passing one.
        if (!CollectionUtils.isEmpty(resourceIds)) {
            filter.and("resource", QCP.in, resourceIds);
        }
        // Blank means no outsourcing condition; "1" keeps outsourced cost objects and any other
        // non-blank value keeps non-outsourced ones.
        if (StringUtils.isNotBlank(isOutSource)) {
            boolean isOut = isOutSource.equals("1");
            filter.and("entryentity.costobject.isoutsource", QCP.equals, isOut);
        }

        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse", selectFields,
            new QFilter[] {filter}, null);
        // No matching bills gives null here, whereas rows that all sum to zero or carry a "B"
        // status give an empty map further down.
        if (allocstdValueDataSet.isEmpty()) {
            return null;
        }
                                            // Converts by workhour before summing: 10 multiplies
                                            // by 60, 8 divides by 60, anything else keeps the
                                            // value. For example 2 with workhour 10 becomes 120,
                                            // and 120 with workhour 8 becomes 2. Grouping then
                                            // drops id and resource.
                                            DataSet groupbyValueDataSet = allocstdValueDataSet.select("id,resource,org,costcenter,costobject,material,"
            + "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour")
                .groupBy(new String[] {"org", "costcenter", "costobject", "material"}).sum("facthour").finish();

        // Same exclusion as in queryStdValDataBy: cost objects having a "B" status row for this
        // cost account are removed after the left join.
        Set<Long> settleObject = new HashSet<>(32);
        groupbyValueDataSet.copy().forEach((row) -> {
            settleObject.add(row.getLong("costobject"));
        });
        DataSet costObjectDs = getCostObjectAccountDataSet(Long.valueOf(allocMap.get("costaccount").toString()), settleObject);

        groupbyValueDataSet = groupbyValueDataSet.leftJoin(costObjectDs).on("costobject", "costobject")
            .select(new String[]{"org", "costcenter", "costobject", "material", "facthour", "bizstatus"}).finish();

        Map<String, BigDecimal> costCenterValues = new HashMap<>();
        for (Row row : groupbyValueDataSet) {
            if ("B".equals(row.getString("bizstatus"))) {
                continue;
            }

            // The key is built from named columns in the same org@costcenter@costobject@material
            // layout as the other value maps.
            String key = row.getString("org") + "@" + row.getString("costcenter") + "@" + row.getString("costobject") + "@" + row.getString("material");
            BigDecimal value = row.getBigDecimal("facthour");
            if (value.doubleValue() == 0D) continue;

            costCenterValues.put(key, value);
        }

        return costCenterValues;
    }

    /**
     * 根据资源的计量结果字段，统计报工数据的资源耗用值
     *
     * @param allocMap 分配上下文信息，根据当前分配单数据，获取分配标准值
     *
     * @return 每个报工单的分录对应的报工分录物料的耗费量
     */
    private static Map<String, BigDecimal>  getResourceBillQtyBy(Map<String, Object> allocMap) {
        String selectFields = "id,org,costcenter,resource,entryentity.costobject costobject,entryentity.material material,"
            + "entryentity.workhour as workhour,entryentity.facthour facthour,entryentity.factuse factuse,entryentity.factbatch factbatch";

        QFilter filter = QFilter.of("billstatus = 'C' and org = ?"
            + " and costcenter = ? and bookdate >= ? and bookdate <= ?", allocMap.get("org"),
            allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate"));


        Object allocMatId = allocMap.get("material");
        if(allocMatId != null) {
            filter.and(new QFilter("entryentity.material",QCP.not_equals,allocMatId));
        }

        filter.and(new QFilter("appnum",QCP.equals,"sca"));

        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet("MatAllocHelper.queryStdValDataBy", "sca_resourceuse", selectFields,
            new QFilter[] {filter}, null);

        Set<Long> settleObject = new HashSet<>(32);
        allocstdValueDataSet.copy().forEach((row) -> {
            settleObject.add(row.getLong("costobject"));
        });
        DataSet costObjectBizStatusDataSet = getCostObjectAccountDataSet(Long.valueOf(allocMap.get("costaccount").toString()), settleObject);

        DataSet withCostObjectBizStatus = allocstdValueDataSet.leftJoin(costObjectBizStatusDataSet).on("costobject", "costobject")
            .select(new String[]{"org", "costcenter", "resource", "costobject", "material", "facthour", "factuse", "factbatch", "bizstatus"}).finish();

        GroupbyDataSet groupDataSet = withCostObjectBizStatus
            .select("org,costcenter,resource,costobject,material,"
                + "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,"
                + "case when workhour=10 then factuse*60 when workhour=8 then factuse/60 else factuse end factuse,"
                + "case when workhour=10 then factbatch*60 when workhour=8 then factbatch/60 else factbatch end factbatch,"
                + "bizstatus")
            .groupBy(new String[]{"org", "costcenter", "resource", "costobject", "material","bizstatus"});
        groupDataSet.sum("facthour");
        groupDataSet.sum("factuse");
        groupDataSet.sum("factbatch");
        DataSet groupbyValueDataSet = groupDataSet
                                      .finish();

        // 资源费率，根据资源的计量标准，获取资源的实际工时值
        QFilter rateFilter = QFilter.of("billstatus = 'C' and costtype.createorg =? ", allocMap.get("org"));
        DynamicObjectCollection rates = QueryServiceHelper.query("cad_resourcerate", "resource,calcbasis",
            new QFilter[] {rateFilter});

        Map<String, BigDecimal> costCenterValues = new HashMap<>();
        for (Row row : groupbyValueDataSet) {
            if ("B".equals(row.getString("bizstatus"))) {
                continue;
            }

            String calcbasis = null;
            for (DynamicObject rate : rates) {
                Long resource = rate.getLong("resource");
                if (row.getLong("resource").equals(resource)) {
                    calcbasis = rate.getString("calcbasis");
                }
            }

            String key = row.getString("org") + "@" + row.getString("costcenter") + "@" + row.getString("costobject") + "@" + row.getString("material");

            BigDecimal value = BigDecimal.ZERO;
            if (calcbasis == null || calcbasis.length() == 0) continue;
            switch (calcbasis) {
                case "001":
                    value = row.getBigDecimal("facthour");
                    break;
                case "002":
                    value = row.getBigDecimal("factuse");
                    break;
                case "003":
                    value = row.getBigDecimal("factbatch");
                    break;
            }

            if (value.doubleValue() == 0D) continue;
            costCenterValues.put(key, value);
        }

        return costCenterValues;
    }

    /**
     * Returns the earlier of two dates, the non-null one when only one is given, and null when
     * both are missing; equal dates return start.
     */
    public static Date getMinDate(Date start, Date end) {
        if (start == null && end == null) {
            return null;
        }
        if (start != null && end == null) {
            return start;
        }
        if (start == null && end != null) {
            return end;
        }
        int diff = start.compareTo(end);

        return diff <= 0 ? start : end;

    }

    /**
     * Import entry: paramMap maps each cost account id to a cost object id list, or to null for no
     * cost object restriction. Returns the number of allocation bills built and saved, or 0.
     */
    public static int importAllocData(Map<Long, List<Long>> paramMap) {

        // The aliases here (costaccount, costaccountnum, org, costtype, currency, amtprecision)
        // are the names copied into each costaccountMap below.
        String selectFields = "id AS costaccount,number AS costaccountnum," + "calorg AS org," + "costtype AS costtype,"
            + "calpolicy.currency.id AS currency," + "calpolicy.currency.amtprecision AS amtprecision";

        Set<Long> costaccountIdSet = paramMap.keySet();
        QFilter idQF = new QFilter("id", "in", costaccountIdSet);
        DynamicObjectCollection costaccountColl = QueryServiceHelper.query("cal_bd_costaccount", selectFields,
            new QFilter[] {idQF});
        List<Map<String, Object>> costaccountList = new ArrayList<Map<String, Object>>();
        // One map per cost account found; ids without a cal_bd_costaccount row produce no map and
        // no message.
        for (DynamicObject data : costaccountColl) {
            Long costaccountId = data.getLong("costaccount");
            Long orgId = data.getLong("org");
            Map<String, Object> costaccountMap = new HashMap<>();
            costaccountMap.put("org", orgId);
            costaccountMap.put("costaccountnum", data.getString("costaccountnum"));
            costaccountMap.put("costaccountId", costaccountId);
            costaccountMap.put("currencyId", data.getLong("currency"));
            costaccountMap.put("amtprecision", data.getInt("amtprecision"));
            costaccountMap.put("costtypeId", data.getLong("costtype"));
            // Whether the cost type uses material versions decides later whether a consumption
            // row's version becomes part of its material key.
            boolean useMatVer = CostTypeHelper.isUseMatVersion(data.getLong("costtype"));
            costaccountMap.put("useMatVer", useMatVer);
            // Current period from the system control rows for this org and account; getImportData
            // takes its date range from it.
            costaccountMap.put("currentperiodId", getPeriod(orgId, costaccountId));
            costaccountMap.put("costObjectList", paramMap.get(costaccountId));
            costaccountList.add(costaccountMap);
        }

        List<DynamicObject> billList = new ArrayList<>(10);
        AllocResult alloc = toAlloc(costaccountList, billList);
        // All built bills are saved in one call, even when some rows failed; those failures remain
        // only in the result's reason map, which this method does not return.
        if (alloc != null && alloc.getReasonMap() != null) {
            if (!billList.isEmpty()) {
                SaveServiceHelper.save(billList.toArray(new DynamicObject[] {}));
            }
            return billList.size();
        }
        return 0;
    }

    public static int importAllocData(List<Long> costaccountIdList) {
        Map<Long, List<Long>> paramMap = new HashMap<>(16);
        for (Long costaccountId : costaccountIdList) {
            paramMap.put(costaccountId, null);
        }
        return importAllocData(paramMap);
    }

    /**
     * Returns the current period of the first matching system control row, or null when org or
     * account is missing or no row matches.
     */
    private static Long getPeriod(Long orgId, Long costaccountId) {
        if (orgId == null || costaccountId == null) {
            return null;
        }
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod",
            new QFilter[] {orgQF, costaccountQF});
        if (res == null || res.size() == 0) {
            return null;
        }
        return res.get(0).getLong("currentperiod");
    }

    /**
     * Handles each cost account in turn: fetch its rows, split them by whether cost records price
     * them, then build bills on each path into the shared billList. Failure reasons from all
     * accounts collect in one reason map.
     */
    private static AllocResult toAlloc(List<Map<String, Object>> costAccountList, List<DynamicObject> billList) {
        AllocResult res = new AllocResult();
        res.setReasonMap(new HashMap<String, String>());
        int totalCount = 0; //引入总条数
        for (Map<String, Object> costAccountMap : costAccountList) {
            // The key ends in "_" so generateFailBillTip can cut the account number off at the
            // underscore.
            if (costAccountMap.get("costtypeId") == null) {
                Map<String, String> reasonMap = res.getReasonMap();
                reasonMap.put((String)costAccountMap.get("costaccountnum") + "_",
                    ResManager.loadKDString("该账簿下，成本类型不存在。", "MatAllocHelper_0", "macc-sca-algox"));
                res.setSuccess(false);
                continue;
            }

            //获取上游单据
            DynamicObjectCollection bills = getImportData(costAccountMap);

            // An account with no rows, or whose period cannot be resolved, adds neither bills nor
            // a reason.
            if (bills == null || bills.isEmpty()) {
                continue;
            }

            // totalCount counts fetched rows, so success plus failure equals rows; for example 10
            // rows with 7 bills built give 7 successes and 3 failures.
            totalCount += bills.size();

            List<DynamicObject> scaProcessList = new ArrayList<>();
            List<DynamicObject> acaProcessList = new ArrayList<>();
            Map<String, Date> costRecDateMap = new HashMap<>(16);

            List<Long> sourceBillEntryIds = new ArrayList<>();
            splitScaAndAcaBill(costAccountMap, bills, scaProcessList, acaProcessList, sourceBillEntryIds, costRecDateMap);

            toScaBills(scaProcessList, costAccountMap, billList, costRecDateMap, res);

            toAcaBills(acaProcessList, costAccountMap, billList, costRecDateMap, res, sourceBillEntryIds);
        }

        res.setTotalCount(totalCount);
        res.setSuccessCount(billList.size()); //生成目标单据的数量即为成功数量
        res.setFailCount(totalCount - billList.size());

        String countTip = generateCountTip(res);

        Map<String, String> reasonMap = res.getReasonMap();

        // On success with nothing built the result turns into a failure message; on success with
        // bills it gains the zero-amount warning list and the count text.
        if (res.isSuccess()) {
            if (billList.isEmpty()) {
                res.setSuccess(false);
                reasonMap.put("false", ResManager.loadKDString("引入失败。当前期间内没有可引入的数据。", "MatAllocHelper_1", "macc-sca-algox"));
            } else {
                String useAmountIsEmptyTip = generateUseAmountIsEmptyTip(billList);
                reasonMap.put("useAmountIsEmptyTip", useAmountIsEmptyTip);
                reasonMap.put("success", countTip);
            }
        } else {
            // On failure all per-row reasons are replaced by a single "false" entry: the count
            // text, a line break, then the de-duplicated failure lines.
            String failBillTip = generateFailBillTip(reasonMap);
            reasonMap.clear();
            reasonMap.put("false", countTip + "\r\n" + failBillTip);
        }
        return res;
    }

    /**
     * Builds one line per distinct message and stops after 100 lines with "...". Each message
     * joins the text before the key's first underscore (a bill number, or an account number for a
     * missing cost type) with the reason; every key toAlloc collects has an underscore.
     */
    private static String generateFailBillTip(Map<String, String> reasonMap) {
        StringBuilder sb = new StringBuilder();
        Set<String> tipSet = new HashSet<String>(16);
        int tipLength = 100;
        int currTip = 0;
        for (Entry<String, String> entry : reasonMap.entrySet()) {
            String key = entry.getKey();
            String msg =
                ResManager.loadKDString(key.substring(0, key.indexOf("_")) + "MatAllocHelper_2" + entry.getValue(),
                    "MatAllocateListPlugin_0", "macc-sca-algox");
            // Because only the bill number is kept from the key, rows 1 and 2 of one bill with the
            // same reason produce one line.
            if (tipSet.contains(msg)) {
                continue;
            }
            tipSet.add(msg);
            sb.append(msg);
            sb.append("\r\n");
            if (++currTip >= tipLength) {
                sb.append("...");
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Fills the placeholders with the total, success and failure counts in that order.
     */
    private static String generateCountTip(AllocResult res) {
        return String.format(
            ResManager.loadKDString("引入成功。引入数据【%1$s】条，成功【%2$s】条，失败【%3$s】条。", "MatAllocHelper_3", "macc-sca-algox"),
            res.getTotalCount(), res.getSuccessCount(), res.getFailCount());
    }

    /**
     * Lists, one per line, the bill numbers of cost-record bills (entrysrc "calrec") whose
     * useamount is zero; returns empty text when there are none.
     */
    private static String generateUseAmountIsEmptyTip(List<DynamicObject> billList) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : billList) {
            if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("useamount")) == 0
                && "calrec".equals(bill.getString("entrysrc"))) {
                String msg = String.format(
                    ResManager.loadKDString("%s: 金额为空，请检查相应的核算成本记录实际成本", "MatAllocHelper_4", "macc-sca-algox"),
                    bill.getString("billno"));
                sb.append(msg);
                sb.append("\r\n");
            }
        }
        if (!StringUtils.isEmpty(sb.toString())) {
            return sb.toString();
        }
        return "";
    }

    /**
     * 按核算成本记录拆分单据：来源分录不存在会计类型为D的核算成本记录的，按核算成本记录引入，其余按标准成本引入；
     * 同时按账簿和来源分录记录核算成本记录的记账日期
     */
    private static void splitScaAndAcaBill(Map<String, Object> costAccountMap, DynamicObjectCollection bills,
        List<DynamicObject> scaProcessList, List<DynamicObject> acaProcessList, List<Long> sourceBillEntryIds, Map<String, Date> costRecDateMap) {
        // Only non-zero source entry ids are collected, so rows without a source entry never reach
        // the cost-record path.
        List<Long> matUseSrcBillEntryIds = new ArrayList<>();
        bills.forEach((bill) -> {
            long srcBillEntryId = bill.getLong("sourcebillentryid");
            if (srcBillEntryId != 0) {
                matUseSrcBillEntryIds.add(srcBillEntryId);
            }
        });

        String fields = "bookdate, costaccount, entry.bizbillentryid AS bizbillentryid, "
            + "entry.accounttype AS accounttype";

        List<QFilter> qfList = new ArrayList<QFilter>();
        qfList.add(new QFilter("entry.bizbillentryid", "in", matUseSrcBillEntryIds));
        // Loads every cost record sub entity row for those entries, across all cost accounts.
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields, qfList.toArray(new QFilter[0]));

        StringBuilder dateKey = new StringBuilder();
        // The first bookdate met per "costaccount@entryid" is kept; getCostRecDate later reads it
        // with the same key built from the cost account map. The builder is cleared for each row.
        costRecords.forEach((e) -> {
            dateKey.setLength(0);
            dateKey.append(e.getLong("costaccount")).append('@').append(e.getLong("bizbillentryid"));
            costRecDateMap.putIfAbsent(dateKey.toString(), e.getDate("bookdate"));
        });

        Set<Long> existCostRecScaBizBillIds = new HashSet<>(32);
        costRecords.forEach((e) -> {
            // Entries having at least one record with accounttype D, compared case-insensitively,
            // stay on the standard cost path.
            if ("D".equalsIgnoreCase(e.getString("accounttype"))) {
                existCostRecScaBizBillIds.add(e.getLong("bizbillentryid"));
            }
        });

        // Remaining source entries, with other record types or no record at all, go to the
        // cost-record path. Example: entries 11 (has D), 12 (other type) and 13 (no record) put 12
        // and 13 here.
        matUseSrcBillEntryIds.forEach((e) -> {
            if (!existCostRecScaBizBillIds.contains(e)) {
                sourceBillEntryIds.add(e);
            }
        });

        bills.forEach((e) -> {
            // Rows are routed by a linear List.contains check per row.
            if (sourceBillEntryIds.contains(e.getLong("sourcebillentryid"))) {
                acaProcessList.add(e);
            } else {
                scaProcessList.add(e);
            }
        });
    }

    private static void toAcaBills(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
            List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res, List<Long> acaBillEntryIds) {

        // Builds one bill per row from accounting cost records. Rows whose outbound inventory type
        // lacks isforwardamount true, or whose source entry has no record, get a reason and no
        // bill.
        if (acaProcessList.isEmpty()) {
            return;
        }
        Long costAccountId = (Long)costAccountMap.get("costaccountId");
        Long orgId = (Long)costAccountMap.get("org");
        // Records come back grouped by source bill id, then by source entry id.
        Map<Long, Map<Long, List<DynamicObject>>> costRecords = MatAllocDataHelper.getCalCostRecord(costAccountId,
                acaBillEntryIds);

        Set<Long> matIdSet = new HashSet<>(16);
        List<DynamicObject> tempBillList = new ArrayList<>(10);
        Map<String, Long> matAllocStdMap = new HashMap<>(16);
        Map<Long, Boolean> isForwardAmountMap = new HashMap<>(16);
        dealBatchDataToAca(acaProcessList, costAccountMap, isForwardAmountMap, matAllocStdMap);
        for (DynamicObject bill : acaProcessList) {
            String rowIndex = bill.getString("seq");
            // Serves as both the bill number and the reason key: bill number, entry seq and
            // account number joined by underscores.
            String billno = bill.getString("billno") + "_" + rowIndex + "_" + (String)costAccountMap.get("costaccountnum");

            Boolean isForwardAmount = isForwardAmountMap.get(bill.getLong("outinvtype"));
            // An inventory type missing from the lookup counts the same as false.
            if (!Boolean.TRUE.equals(isForwardAmount)) {
                res.getReasonMap().put(billno, ResManager.loadKDString("未参与存货核算。", "MatAllocHelper_5", "macc-sca-algox"));
                res.setSuccess(false);
                continue;
            }

            Long sourcebillid = bill.getLong("sourcebillid");
            Long sourcebillentryid = bill.getLong("sourcebillentryid");

            Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourcebillid);
            boolean hasRec = true;
            List<DynamicObject> calCostRecList = new ArrayList<>();

            if (entryIdActualCostMap != null && !entryIdActualCostMap.isEmpty()) {
                calCostRecList = entryIdActualCostMap.get(sourcebillentryid);
            }

            if (calCostRecList == null || calCostRecList.isEmpty() || calCostRecList.size() == 0) {
                hasRec = false;
            }
            if (!hasRec) {
                Map<String, String> reasonMap = res.getReasonMap();
                reasonMap.put(billno,
                    ResManager.loadKDString("存在分录未找到关联的核算成本记录。", "MatAllocHelper_6", "macc-sca-algox"));
                res.setSuccess(false);
                continue;
            }

            DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
            allocBill.set("entrysrc", "calrec");
            allocBill.set("billno", billno);
            allocBill.set("matcostinfo", sourcebillentryid);
            // The first record's actualcost becomes the consumed amount; setAllocDetail divides it
            // by qty for the price, so it must be set before that call.
            if (calCostRecList.get(0) != null) {
                allocBill.set("useamount", calCostRecList.get(0).getBigDecimal("actualcost"));
            }
            else {
                allocBill.set("useamount", BigDecimal.ZERO);
            }

            // setBillData runs before setAllocDetail because the detail copies useqty, which
            // setBillData sets.
            setBillData(allocBill, bill, costAccountMap, costRecDateMap, matAllocStdMap);
            Long costobject = bill.getLong("costobject");
            // Rows without a cost object remain public-use bills without detail; with one they get
            // detail rows and are switched to direct, confirmed allocation.
            if (costobject != null && costobject != 0) {
                setAllocDetail(allocBill, bill, costAccountMap, calCostRecList);
                setDirAllocData(allocBill);
            }

            matIdSet.add(bill.getLong("material"));
            tempBillList.add(allocBill);
        }

        Long costTypeId = (Long)costAccountMap.get("costtypeId");
        // Default element and subelement per material for this org; bills whose material has no
        // default keep their entries unchanged.
        Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, matIdSet);
        for (DynamicObject bill : tempBillList) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            if (rows == null || rows.isEmpty()) {
                continue;
            }

            Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
            if (matToSubEle == null) {
                continue;
            }

            for (DynamicObject row : rows) {
                row.set("elemententry", matToSubEle[0]);
                row.set("subelemententry", matToSubEle[1]);

                DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                // A subentry is added only to an entry whose subentry collection is empty, meaning
                // setAllocDetail found no non-zero cost record; it mirrors the entry's element,
                // price and amount.
                if (subentryentity == null || !subentryentity.isEmpty()) {
                    continue;
                }

                DynamicObject subentry = subentryentity.addNew();

                subentry.set("element", row.get("elemententry"));
                subentry.set("subelement", row.get("subelemententry"));
                subentry.set("standardcost", row.get("price"));
                subentry.set("standardamt", row.get("amount"));
            }

        }

        // Bills join the shared list only once all of them are complete.
        billList.addAll(tempBillList);
    }

    /**
     * Prepares the cost-record path's lookups: isforwardamount per outbound inventory type id, and
     * the org's allocation standard map for appnum "sca".
     */
    private static void dealBatchDataToAca(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
            Map<Long, Boolean> isForwardAmountMap, Map<String, Long> matAllocStdMap) {

        Set<Long> outInvTypeIds = new HashSet<>(16);
        for (DynamicObject bill : acaProcessList) {
            outInvTypeIds.add(bill.getLong("outinvtype"));
        }

        DynamicObjectCollection outInvTypes = QueryServiceHelper.query("bd_invtype", "id, isforwardamount",
            new QFilter[] {new QFilter("id", QCP.in, outInvTypeIds)});
        outInvTypes.forEach((e) -> {
            isForwardAmountMap.put(e.getLong("id"), e.getBoolean("isforwardamount"));
        });
        Long orgId = (Long)costAccountMap.get("org");
        Map<String, Long> allocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId, "sca");
        if (allocStdMap != null) {
            matAllocStdMap.putAll(allocStdMap);
        }
    }

    private static void toScaBills(List<DynamicObject> scaProcessList, Map<String, Object> costAccountMap,
            List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res) {
        // Standard cost path: groups rows by material key, loads cost info for their materials
        // over the span of source audit dates, builds bills from effective results first and
        // common cost info second, then reports keys that matched nothing.
        Long orgId = (Long)costAccountMap.get("org");
        Map<String, List<DynamicObject>> billMap = new HashMap<>(16);
        StringBuilder matKey = new StringBuilder();
        Long costTypeId = (Long)costAccountMap.get("costtypeId");
        Set<Long> matIdSet = new HashSet<>(16);
        Date maxDate = null, minDate = null;
        for (DynamicObject bill : scaProcessList) {
            Long matId = bill.getLong("material");
            matIdSet.add(matId);

            // minDate and maxDate bound the cost info query; audit dates on days 3, 9 and 5 give 3
            // and 9. Each row must carry srcauditdate.
            Date bizDate = bill.getDate("srcauditdate");
            if (maxDate == null || bizDate.compareTo(maxDate) > 0) {
                maxDate = bizDate;
            }
            if (minDate == null || bizDate.compareTo(minDate) < 0) {
                minDate = bizDate;
            }

            String matUseBillMatKey = getMatUseBillMatKey(bill, costAccountMap, matKey);
            billMap.computeIfAbsent(matUseBillMatKey, s -> new ArrayList<>()).add(bill);
        }

        Map<String, Map<Long, List<DynamicObject>>> matCostInfoMap = MatCostHelper.getMatCostInfo2(costTypeId, matIdSet,
            minDate, maxDate);

        // A null cost info result returns without reasons, so these rows show up as failures only
        // through the totals.
        if (matCostInfoMap == null) {
            return;
        }

        Map<Long, List<DynamicObject>> effeResMatCostInfo = matCostInfoMap.get("effeResMatCostInfo");
        Map<Long, List<DynamicObject>> commonMatCostInfo = matCostInfoMap.get("commonMatCostInfo");

        Set<String> hasCostInfoMatSet = new HashSet<>(16);
        Set<Long> hasCostInfoMatIdSet = new HashSet<>(16);
        Set<Long> hasSavedBillEntryIdSet = new HashSet<>(16);
        List<DynamicObject> tempList = new ArrayList<>(16);
        // The effective-result pass runs first so its entries are in hasSavedBillEntryIdSet before
        // the common pass, which skips them.
        if (effeResMatCostInfo != null && effeResMatCostInfo.size() > 0) {
            Map<String, Map<Long, List<DynamicObject>>> commonMatCostInfoMap = groupByMatToMatCostInfo(commonMatCostInfo,
                matKey);
            setBillInfoForStd(costAccountMap, billMap, costRecDateMap, effeResMatCostInfo, tempList, hasCostInfoMatSet,
                hasCostInfoMatIdSet, hasSavedBillEntryIdSet, true, commonMatCostInfoMap);
        }

        if (commonMatCostInfo != null && commonMatCostInfo.size() > 0) {
            setBillInfoForStd(costAccountMap, billMap, costRecDateMap, commonMatCostInfo, tempList, hasCostInfoMatSet,
                hasCostInfoMatIdSet, hasSavedBillEntryIdSet, false, null);
        }

        billList.addAll(tempList);

        // Default elements are filled only for materials that actually got a bill.
        fillEntrySubElement(tempList, orgId, hasCostInfoMatIdSet);

        // An empty material map is passed, so the names come from each row's own materialname.
        putNotMatMsg(billMap, costAccountMap, hasCostInfoMatSet, res, new HashMap<>());
    }

    private static String getMatUseBillMatKey(DynamicObject bill, Map<String, Object> costAccountMap,
            StringBuilder matKey) {
        // Key "material@version@auxpty"; version counts only when the material enables versions
        // and the cost type uses them, auxpty only when the material uses it, otherwise each is 0.
        // Example: material 100, version 7, a cost type without versions and auxpty 5 give
        // "100@0@5". It must line up with getMatCostInfoKey.
        matKey.setLength(0);
        Long matId = bill.getLong("material");
        boolean useMatVer = (Boolean)costAccountMap.get("useMatVer");
        long matVerId = 0;
        if (bill.getBoolean("isusematver") && useMatVer) {
            matVerId = bill.getLong("matversion");
        }

        long auxptyId = 0;
        if (bill.getBoolean("isuseauxpty")) {
            auxptyId = bill.getLong("auxpty");
        }
        matKey.setLength(0);
        matKey.append(matId).append('@').append(matVerId).append('@').append(auxptyId);
        return matKey.toString();
    }

    private static Map<String, Map<Long, List<DynamicObject>>>
        groupByMatToMatCostInfo(Map<Long, List<DynamicObject>> commonMatCostInfo, StringBuilder matKey) {
        // Regroups common cost info by material key taken from each list's first row, keeping each
        // list under its original map key, so effective-result rows can look it up with a
        // consumption row's key.
        Map<String, Map<Long, List<DynamicObject>>> commonMatCostInfoMap = new HashMap<>(16);
        for (Entry<Long, List<DynamicObject>> matCostInfo : commonMatCostInfo.entrySet()) {
            List<DynamicObject> matCostInfoList = matCostInfo.getValue();
            DynamicObject matCostInfoRow = matCostInfoList.get(0);
            String matCostInfoKey = getMatCostInfoKey(matCostInfoRow, matKey);
            commonMatCostInfoMap.computeIfAbsent(matCostInfoKey, s -> new HashMap<>()).put(matCostInfo.getKey(),
                matCostInfoList);
        }
        return commonMatCostInfoMap;
    }

    private static void putNotMatMsg(Map<String, List<DynamicObject>> billMap,
            Map<String, Object> costAccountMap, Set<String> hasCostInfoMatSet,
            AllocResult res,  Map<Long, DynamicObject> matMap) {
        // Each row in a key group that got no bill receives a reason naming its material, and
        // setSuccess(false) marks the whole import as failed.
        String costAccountNum = (String)costAccountMap.get("costaccountnum");
        StringBuilder tipSb = new StringBuilder();
        String split = "_";
        for (Entry<String, List<DynamicObject>> billKV : billMap.entrySet()) {
            if (hasCostInfoMatSet.contains(billKV.getKey())) {
                continue;
            }
            for (DynamicObject bill : billKV.getValue()) {
                tipSb.setLength(0);
                tipSb.append(bill.getString("billno")).append(split).append(bill.getString("seq")).append(split)
                    .append(costAccountNum);
                Map<String, String> reasonMap = res.getReasonMap();
                Long matId = bill.getLong("material");
                DynamicObject mat = matMap.get(matId);
                String matName = mat != null ? mat.getString("materialname") : bill.getString("materialname");
                reasonMap.put(tipSb.toString(), String.format(
                    ResManager.loadKDString("物料“%s”的物料成本信息不存在。", "MatAllocHelper_7", "macc-sca-algox"), matName));
                res.setSuccess(false);
            }
        }
    }

    private static void fillEntrySubElement(List<DynamicObject> tempList, Long orgId,
        Set<Long> hasCostInfoMatIdSet) {
        // Same element fill as the cost-record path, without adding subentries.
        Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, hasCostInfoMatIdSet);
        for (DynamicObject bill : tempList) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            if (rows == null || rows.isEmpty()) {
                continue;
            }

            Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
            if (matToSubEle == null) {
                continue;
            }

            for (DynamicObject row : rows) {
                row.set("elemententry", matToSubEle[0]);
                row.set("subelemententry", matToSubEle[1]);
            }
        }
    }

    private static void setBillInfoForStd(Map<String, Object> costAccountMap,
            Map<String, List<DynamicObject>> billMap, Map<String, Date> costRecDateMap,
            Map<Long, List<DynamicObject>> calcMatInfo, List<DynamicObject> billList,
            Set<String> hasCostInfoMatSet, Set<Long> hasCostInfoMatIdSet, Set<Long> hasSavedBillEntryIdSet,
            boolean isEffeRes, Map<String, Map<Long, List<DynamicObject>>> commonMatCostInfoMap) {
        // For each cost info list, finds rows with the same material key and builds a bill when
        // the row's source audit date falls in the list's validity. In effective-result mode the
        // amount comes from the matching common cost info while the detail rows come from the
        // effective result.
        StringBuilder matKey = new StringBuilder();
        String costAccountNum = (String)costAccountMap.get("costaccountnum");
        Integer amtPrecision = (Integer)costAccountMap.get("amtprecision");
        for (Entry<Long, List<DynamicObject>> calcMatEntry : calcMatInfo.entrySet()) {
            List<DynamicObject> effeResList = calcMatEntry.getValue();
            // The key, effectdate and expdate all come from the first row of each list.
            DynamicObject effeRes = effeResList.get(0);
            String matCostInfoKey = getMatCostInfoKey(effeRes, matKey);
            List<DynamicObject> bills = billMap.get(matCostInfoKey);
            if (bills == null || bills.isEmpty()) {
                continue;
            }

            Date effectDate = effeRes.getDate("effectdate");
            Date expDate = effeRes.getDate("expdate");
            for (DynamicObject bill : bills) {
                // In the common pass, rows already built in the effective-result pass are skipped.
                if (!isEffeRes && hasSavedBillEntryIdSet.contains(bill.getLong("entryid"))) {
                    continue;
                }

                Date bizDate = bill.getDate("srcauditdate");
                List<DynamicObject> matCostInfoList = null;
                if (isEffeRes) {
                    String matUseBillMatKey = getMatUseBillMatKey(bill, costAccountMap, matKey);
                    // Common info valid on the audit date, inclusive of its expdate; null when
                    // none is found, which leads to a zero amount.
                    matCostInfoList = getMatCostInfoByMatUseBill(commonMatCostInfoMap, matUseBillMatKey, bizDate);
                }
                // The window here is effectdate on or before the audit date and expdate strictly
                // after it, so a row audited exactly on expdate gets no bill from this list.
                if (!(effectDate.compareTo(bizDate) <= 0 && expDate.compareTo(bizDate) > 0)) {
                    continue;
                }

                DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
                String rowIndex = bill.getString("seq");
                String billno = bill.getString("billno") + "_" + rowIndex + "_" + costAccountNum;

                allocBill.set("billno", billno);
                allocBill.set("entrysrc", "calcres");

                // An empty allocation standard map is passed, so costdriver stays unset on this
                // path.
                setBillData(allocBill, bill, costAccountMap, costRecDateMap, new HashMap<>());
                if (isEffeRes) {
                    countTotalStandardamtForStd(allocBill, bill, matCostInfoList, isEffeRes, amtPrecision);
                } else {
                    countTotalStandardamtForStd(allocBill, bill, effeResList, isEffeRes, amtPrecision);
                }

                Long costobject = bill.getLong("costobject");
                if (costobject != null && costobject != 0) {
                    setEntryDataForStd(allocBill, bill, costAccountMap, effeResList, matCostInfoList, isEffeRes);
                    setDirAllocData(allocBill);
                }
                billList.add(allocBill);
                // Recording the key keeps putNotMatMsg from reporting these rows; recording the
                // entry id keeps the common pass from building them again.
                hasCostInfoMatSet.add(matCostInfoKey);
                hasCostInfoMatIdSet.add(effeRes.getLong("material"));
                hasSavedBillEntryIdSet.add(bill.getLong("entryid"));
            }
        }
    }

    private static List<DynamicObject> getMatCostInfoByMatUseBill(
        Map<String, Map<Long, List<DynamicObject>>> commonMatCostInfoMap, String matUseBillMatKey, Date bizDate) {
        // Returns the first list whose first row's validity covers bizDate, end inclusive; with
        // overlapping lists the map iteration order decides.
        if (commonMatCostInfoMap == null) {
            return null;
        }
        Map<Long, List<DynamicObject>> matCostInfoMap = commonMatCostInfoMap.get(matUseBillMatKey);
        if (matCostInfoMap == null) {
            return null;
        }
        for (Entry<Long, List<DynamicObject>> matCostInfo : matCostInfoMap.entrySet()) {
            List<DynamicObject> matCostInfoList = matCostInfo.getValue();
            DynamicObject matCostInfoRow = matCostInfoList.get(0);
            Date effectDate = matCostInfoRow.getDate("effectdate");
            Date expDate = matCostInfoRow.getDate("expdate");
            if (effectDate.compareTo(bizDate) <= 0 && expDate.compareTo(bizDate) >= 0) {
                return matCostInfoList;
            }
        }
        return null;
    }

    private static String getMatCostInfoKey(DynamicObject effeRes, StringBuilder matKey) {
        // Reads version and auxpty straight from the cost info row, unlike getMatUseBillMatKey,
        // which zeroes them by flags.
        matKey.setLength(0);
        long matId = effeRes.getLong("material");
        long matVerId = effeRes.getLong("matver");
        long auxptyId = effeRes.getLong("auxpty");
        matKey.append(matId).append('@').append(matVerId).append('@').append(auxptyId);
        return matKey.toString();
    }

    /**
     * 按物料成本信息汇总标准成本金额，作为分配单的耗用金额；无成本信息时耗用金额为0
     * @param allocBill 分配单
     * @param bill 耗用单据行
     * @param effeResList 物料成本信息行
     * @param isEffeRes 是否有效计算结果
     * @param amtPrecision 金额精度
     */
    public static void countTotalStandardamtForStd(DynamicObject allocBill, DynamicObject bill,
        List<DynamicObject> effeResList, boolean isEffeRes, Integer amtPrecision) {
        // With no list, useamount becomes 0 and matcostinfo is left unset.
        if (effeResList == null) {
            // 引入分配单的引入金额为0
            allocBill.set("useamount", 0);
            return;
        }

        BigDecimal totalStandardamt = BigDecimal.ZERO;
        BigDecimal qty = bill.getBigDecimal("qty");
        for (DynamicObject entryRow : effeResList) {
            // 标准成本金额 = 标准成本单价×数量
            BigDecimal standardcost = entryRow.getBigDecimal("standardcost");
            // Each row is rounded before summing: costs 1.235 and 2.5 with qty 2 at precision 2
            // give 2.47 and 5.00, total 7.47. isEffeRes plays no part in the calculation.
            BigDecimal standardamt = standardcost.multiply(qty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
            totalStandardamt = totalStandardamt.add(standardamt);
        }

        allocBill.set("useamount", totalStandardamt.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
        // The first row's id links the bill to its cost info.
        allocBill.set("matcostinfo", effeResList.get(0).get("id"));

    }

    public static void countTotalStandardamt(DynamicObject allocBill, DynamicObject bill,
        DynamicObjectCollection subentryinfo) {
        // Same sum without any rounding; expects at least one row, since matcostinfo reads the
        // first.
        BigDecimal totalStandardamt = BigDecimal.ZERO;
        BigDecimal qty = bill.getBigDecimal("qty");
        for (DynamicObject info : subentryinfo) {
            // 标准成本金额 = 标准成本单价×数量
            BigDecimal standardcost = info.getBigDecimal("standardcost");
            BigDecimal standardamt = standardcost.multiply(qty);
            totalStandardamt = totalStandardamt.add(standardamt);
        }

        allocBill.set("useamount", totalStandardamt);
        allocBill.set("matcostinfo", subentryinfo.get(0).get("id")); //选第一行
    }

    private static void setAllocDetail(DynamicObject allocBill, DynamicObject bill,
            Map<String, Object> costAccountMap, List<DynamicObject> calCostRecList) {
        // Adds one entry for the bill's cost object with qty, amount and a derived price, then
        // subentries from the cost records.
        DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryentity.addNew();
        entry.set("costobejctentry", bill.getLong("costobject"));

        // The unit price is useamount / qty at scale 10, rounded half up, and a zero qty gives
        // a price of 0. For example, 100 / 3 gives 33.3333333333.
        BigDecimal price = BigDecimal.ZERO.compareTo(bill.getBigDecimal("qty")) == 0 ? BigDecimal.ZERO
            : allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty"), 10, RoundingMode.HALF_UP);

        entry.set("qty", bill.getBigDecimal("qty"));
        entry.set("amount", allocBill.get("useamount"));
        entry.set("price", price);

        // Subentries stay empty when there are no records.
        DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
        if (calCostRecList == null || calCostRecList.isEmpty()) {
            return;
        }

        // Records are de-duplicated by element, subelement, material, version and auxpty; a later
        // record with the same five values replaces the earlier one.
        Map<String, DynamicObject> onlyMap = new HashMap<>(16);
        for (DynamicObject calRec : calCostRecList) {
            StringBuilder key = new StringBuilder();
            key.append(calRec.get("element")).append("@");
            key.append(calRec.get("subelement")).append("@");
            key.append(calRec.get("material")).append("@");
            key.append(calRec.get("matversion")).append("@");
            key.append(calRec.get("auxpty"));

            onlyMap.put(key.toString(), calRec);
        }

        for (DynamicObject calCostRec : onlyMap.values()) {
            BigDecimal subactualcost = (BigDecimal)calCostRec.get("subactualcost");
            // Records with zero subactualcost add no subentry.
            if (BigDecimal.ZERO.compareTo(subactualcost) == 0) {
                continue;
            }

            DynamicObject subentry = subentryentity.addNew();
            subentry.set("element", calCostRec.get("element"));
            subentry.set("subelement", calCostRec.get("subelement"));
            subentry.set("standardcost", calCostRec.get("subunitactualcost"));
            subentry.set("standardamt", subactualcost);
            subentry.set("submaterial", calCostRec.get("material"));
            subentry.set("submatverison", calCostRec.get("matversion"));
            subentry.set("subauxpty", calCostRec.get("auxpty"));
            // subqty is the bill's whole use quantity, set earlier by setBillData.
            subentry.set("subqty", allocBill.get("useqty"));
        }

    }

    //根据物料成本信息构建分配明细
    public static void setEntryDataForStd_2(DynamicObject allocBill, DynamicObject bill,
        Map<String, Object> costaccountMap, List<Map<String, Object>> matCostInfos) {
        // Map-based variant of setEntryDataForStd, in which each info map selects its own row kind
        // by whether it carries a qty.
        DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryentity.addNew();
        entry.set("costobejctentry", bill.getLong("costobject"));
        entry.set("qty", bill.getBigDecimal("qty"));
        DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");

        BigDecimal totalStandardcost = BigDecimal.ZERO;
        BigDecimal stdQty = bill.getBigDecimal("qty");
        Integer amtPrecision = (Integer)costaccountMap.get("amtprecision");
        if (!CadEmptyUtils.isEmpty(matCostInfos)) {

            int seq = 1;
            for (Map<String, Object> info : matCostInfos) {
                DynamicObject sub = subentryentity.addNew();

                sub.set("seq", seq);
                seq++;
                sub.set("element", info.get("element"));
                sub.set("subelement", info.get("subelement"));

                // 非直接物料
                if (info.get("qty") != null) {
                    // Rows with a qty are scaled: subqty is bill qty times the per-unit qty, for
                    // example 3 × 0.5 = 1.5.
                    sub.set("calcbasis", info.get("calcbasis"));
                    sub.set("resource", info.get("resource"));
                    sub.set("submaterial", info.get("submaterial"));
                    sub.set("submatverison", info.get("submatvers"));
                    sub.set("subauxpty", info.get("subauxproperty"));

                    BigDecimal subqty = stdQty.multiply((BigDecimal)info.get("qty"));
                    sub.set("subqty", subqty);
                } else {
                    // Rows without a qty use the allocated material itself; subqty is the bill
                    // qty, or 1 when that is zero.
                    sub.set("submaterial", allocBill.getLong("material"));
                    sub.set("submatverison", allocBill.getLong("matversion"));
                    sub.set("subauxpty", allocBill.getLong("auxpty"));
                    sub.set("subqty", stdQty.compareTo(BigDecimal.ZERO) == 0 ? 1 : stdQty);
                }

                BigDecimal standardcost = (BigDecimal)info.get("stdprice");
                sub.set("standardcost", standardcost);
                totalStandardcost = totalStandardcost.add(standardcost);

                // standardamt is stdprice times bill qty at the account precision, half up; 2.345
                // × 2 at precision 2 gives 4.69.
                BigDecimal standardamt = standardcost.multiply(stdQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                sub.set("standardamt", standardamt);
            }
        }

        entry.set("price", totalStandardcost);//父行单价 = 子行标准成本单价之和
        entry.set("amount", allocBill.getBigDecimal("useamount"));
        // The rows with their seq and standardamt fields, the entry amount taken from useamount,
        // and the precision are handed to BigDecimalUtils.dealDiff.
        BigDecimalUtils.dealDiff(subentryentity, "seq", "standardamt", entry.getBigDecimal("amount"), amtPrecision);
    }

    public static void setEntryDataForStd(DynamicObject allocBill, DynamicObject bill, Map<String, Object> costaccountMap,
        List<DynamicObject> effeResList, List<DynamicObject> matCostInfoList, boolean isEffeRes) {
        // Adds one entry for the cost object with a subentry per cost info row; isEffeRes decides
        // whether rows carry resource and sub-material data or use the allocated material.
        DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryentity.addNew();
        entry.set("costobejctentry", bill.getLong("costobject"));
        entry.set("qty", bill.getBigDecimal("qty"));
        DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");

        BigDecimal totalStandardcost = BigDecimal.ZERO;
        BigDecimal stdQty = bill.getBigDecimal("qty");
        Integer amtPrecision = (Integer)costaccountMap.get("amtprecision");
        if (!CadEmptyUtils.isEmpty(effeResList)) {

            int seq = 1;
            for (DynamicObject info : effeResList) {
                DynamicObject sub = subentryentity.addNew();

                sub.set("seq", seq);
                seq++;
                sub.set("element", info.get("element"));
                sub.set("subelement", info.get("subelement"));

// 非直接物料
                if (isEffeRes) {
                    sub.set("calcbasis", info.get("calcbasis"));
                    sub.set("resource", info.get("resource"));
                    sub.set("submaterial", info.get("submaterial"));
                    sub.set("submatverison", info.get("submatvers"));
                    sub.set("subauxpty", info.get("subauxproperty"));

                    // The per-unit qty scales with the bill qty, for example 4 × 0.25 = 1.
                    BigDecimal subqty = stdQty.multiply(info.getBigDecimal("qty"));
                    sub.set("subqty", subqty);
                } else {
                    sub.set("submaterial", allocBill.getLong("material"));
                    sub.set("submatverison", allocBill.getLong("matversion"));
                    sub.set("subauxpty", allocBill.getLong("auxpty"));
                    // A zero bill qty gives subqty 1 instead of 0.
                    sub.set("subqty", stdQty.compareTo(BigDecimal.ZERO) == 0 ? 1 : stdQty);
                }

                BigDecimal standardcost = info.getBigDecimal("standardcost");
                sub.set("standardcost", standardcost);
                totalStandardcost = totalStandardcost.add(standardcost);

                BigDecimal standardamt = standardcost.multiply(stdQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                sub.set("standardamt", standardamt);
            }
        }

        // Effective-result bills take the price from the common cost info that also gave
        // useamount; otherwise the price is the sum of the subentry standard costs, e.g. 1.2 + 0.8
        // = 2.0.
        if (isEffeRes && matCostInfoList != null) {
            BigDecimal price = BigDecimal.ZERO;
            for (DynamicObject entryRow : matCostInfoList) {
                BigDecimal standardcost = entryRow.getBigDecimal("standardcost");
                price = price.add(standardcost);
            }
            entry.set("price", price);
        } else {
            entry.set("price", totalStandardcost);
        }

        entry.set("amount", allocBill.getBigDecimal("useamount"));
        // dealDiff receives the entry amount, which is the useamount set earlier by
        // countTotalStandardamtForStd.
        BigDecimalUtils.dealDiff(subentryentity, "seq", "standardamt", entry.getBigDecimal("amount"), amtPrecision);
    }

    private static void setDirAllocData(DynamicObject allocBill) {
        // Must run after setBillData, since it overwrites the allocstatus and usetype set there
        // with confirmed and direct; auditor and allocator are the current user.
        allocBill.set("billstatus", "A");
        allocBill.set("auditor", RequestContext.get().getUserId());
        allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        allocBill.set("alloctor", RequestContext.get().getUserId());
        allocBill.set("allocatedate", new Date());
        allocBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
    }

    private static void setBillData(DynamicObject allocBill, DynamicObject bill,
            Map<String, Object> costaccountMap, Map<String, Date> costRecDateMap,
            Map<String, Long> matAllocStdMap) {
        // A fresh id per bill from the sca_matalloc id sequence.
        allocBill.set("id", DB.genLongId("sca_matalloc"));

        allocBill.set("org", bill.getLong("org"));
        allocBill.set("costcenter", bill.getLong("costcenter"));
        allocBill.set("biztype", bill.getString("biztype"));
        allocBill.set("bizdate", bill.getDate("bizdate"));

        // Cost driver lookup key "org@costcenter", for example "10@200"; a missing key leaves
        // costdriver null.
        String allocStdKey = bill.getLong("org") + "@" + bill.getLong("costcenter");
        allocBill.set("costdriver", matAllocStdMap.get(allocStdKey));
// 需适配(分配维度字段材料版本等)
        allocBill.set("material", bill.getLong("material"));
        allocBill.set("matversion", bill.getLong("matversion"));
        allocBill.set("auxpty", bill.getLong("auxpty"));

        allocBill.set("useqty", bill.getBigDecimal("qty"));
        allocBill.set("warehouse", bill.getLong("warehouse"));
        allocBill.set("location", bill.getLong("location"));
        allocBill.set("costobject", bill.getLong("costobject"));
        allocBill.set("lotcoderule", bill.get("lotcoderule"));
        allocBill.set("unit", bill.getLong("unit"));

        allocBill.set("appnum", bill.getString("appnum"));

        allocBill.set("costaccount", costaccountMap.get("costaccountId"));
        allocBill.set("period", costaccountMap.get("currentperiodId"));
        allocBill.set("currency", costaccountMap.get("currencyId"));

        allocBill.set("billstatus", "A");
        allocBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
        allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        // matcollect holds the consumption entry id; getImportData excludes entries already
        // referenced this way, so one row is not imported twice into the same period.
        allocBill.set("matcollect", bill.getLong("entryid"));
        allocBill.set("matusesrcbillentryid", bill.getLong("sourcebillentryid"));

        allocBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());

        //根据核算成本记录获取同步日期
        Date costRecDate = getCostRecDate(costRecDateMap, costaccountMap, bill);
        allocBill.set("srcsyncdate", costRecDate);
        allocBill.set("creator", RequestContext.get().getUserId());
        allocBill.set("createtime", new Date());
        allocBill.set("modifier", RequestContext.get().getUserId());
        allocBill.set("modifytime", new Date());
    }

    private static Date getCostRecDate(Map<String, Date> costRecDateMap,
            Map<String, Object> costAccountMap, DynamicObject bill) {
        // Key "costaccountId@sourcebillentryid"; a recorded cost record bookdate wins, otherwise
        // the row's auditdate is used.
        String dateKey =
            costAccountMap.get("costaccountId") + "@" + bill.getLong("sourcebillentryid");
        Date costRecDate = (costRecDateMap.get(dateKey) == null
            ? bill.getDate("auditdate")
            : costRecDateMap.get(dateKey));
        return costRecDate;
    }

    private static DynamicObjectCollection getImportData(Map<String, Object> costaccountMap) {
        // A collecSrcBillIds set in the map switches to a direct query by source bill id and
        // appnum, without the period and duplicate checks below.
        Set<Long> collecSrcBillIds = (HashSet<Long>)costaccountMap.get("collecSrcBillIds");

        if (collecSrcBillIds != null && !collecSrcBillIds.isEmpty()) { //处理上游集合单
            return QueryServiceHelper.query("sca_matusecollect", fields,
                new QFilter[] {new QFilter("sourcebillid", QCP.in, collecSrcBillIds),
                    new QFilter("appnum", QCP.equals, costaccountMap.get("appnum"))});
        }

        //账簿下-所有已引入且未删除的分录行
        Long orgId = (Long)costaccountMap.get("org");
        QFilter orgIdQF = new QFilter("org", "=", orgId);
        Object currentperiodId = costaccountMap.get("currentperiodId");
        QFilter periodQF = new QFilter("id", "=", currentperiodId);
        DynamicObjectCollection periods =
                QueryServiceHelper.query("bd_period", "begindate, enddate", new QFilter[] {periodQF});
        // No period row means there is no data for this account.
        if (periods.size() == 0) {
            return null;
        }

        DynamicObject period = periods.get(0);
        QFilter begindateQF = new QFilter("bookdate", ">=", period.getDate("begindate"));
        QFilter enddateQF = new QFilter("bookdate", "<=", period.getDate("enddate"));
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
        QFilter currPeriodQF = new QFilter("period", "=", currentperiodId);

        QFilter existQF = null;
        List<Long> existAllocIds = new ArrayList<>();

        // Entries already imported for this org, account and period are read from matcollect;
        // try-with-resources closes the dataset.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
            "sca_matalloc", "matcollect",
            new QFilter[] {orgIdQF, costaccountQF, currPeriodQF}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                Long matUseEntryId = row.getLong("matcollect");
                existAllocIds.add(matUseEntryId);
            }
        }
        // existQF and costObjectQF stay null when there is nothing to exclude or no cost object
        // list.
        if (existAllocIds.size() > 0) {
            existQF = getQFilter("entryentity.id", existAllocIds, "not in");
        }

        QFilter billstatusQF = new QFilter("billstatus", "=", "C");
        List<Long> costObjectList = (List<Long>)costaccountMap.get("costObjectList");
        QFilter costObjectQF = null;
        if (costObjectList != null && !costObjectList.isEmpty()) {
            costObjectQF = getQFilter("entryentity.costobject", costObjectList, "in");
        }

        // Rows must be approved, belong to the org and be booked within the period dates.
        DynamicObjectCollection bills = QueryServiceHelper.query("sca_matusecollect", fields,
            new QFilter[] {billstatusQF, orgIdQF, existQF, begindateQF, enddateQF, costObjectQF}); //查全量数据
        return bills;
    }

    /**
     * Splits large id lists into chunks of HugeInConfig.inThreshold(). "in" chunks are ORed and
     * chunks of any other operator ANDed, so "not in" excludes ids from every chunk. With
     * threshold 1000, 2500 ids give chunks of 1000, 1000 and 500.
     */
    private static QFilter getQFilter(String queryStr, List<Long> list, String qcp) {
        QFilter qf = null;
        if (list.size() > HugeInConfig.inThreshold()) {
            List<List<Long>> lists = Lists.partition(list, HugeInConfig.inThreshold());
            for (List<Long> tempList : lists) {
                if (qf == null) {
                    qf = new QFilter(queryStr, qcp, tempList);
                } else {
                    if (QCP.in.equals(qcp)) {
                        qf = qf.or(new QFilter(queryStr, qcp, tempList));
                    } else {
                        qf = qf.and(new QFilter(queryStr, qcp, tempList));
                    }
                }
            }
        } else {
            qf = new QFilter(queryStr, qcp, list);
        }
        return qf;
    }


    public static Map<String, BigDecimal> getAllocDataByDiyCostDrive(Map<String, Object> itemMap) {

        // Custom driver: loads the driver rows, and the first row's flags choose, in this order,
        // complex formula, work activity, linked resources or custom driver bills. Returns null
        // when the driver is not found.
        QFilter filter = new QFilter("id", QCP.equals, itemMap.get("costdriver"));
        // The resource.fbasedataid alias yields a row per linked resource, which the resource
        // match mode below collects.
        DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver",
            "id,iscomplexcd,formula,number,name,isrelatedwork,workactivity,islinkresource,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
            new QFilter[] {filter});
        if (costDrivers.isEmpty()) {
            return null;
        }

        if (costDrivers.get(0).getBoolean("iscomplexcd")) {
            return getComplexCostDriverValue(costDrivers.get(0), itemMap);
        }else if (costDrivers.get(0).getBoolean("isrelatedwork")) {
            return getWorkActiveData(itemMap, costDrivers.get(0).get("workactivity"));
        } else if (costDrivers.get(0).getBoolean("islinkresource")) {
            //报工单
            Set<Long> resourceIds = null;
            String valueField = "facthour";
            // matchreport "much" reads factuse instead of facthour.
            if ("much".equals(costDrivers.get(0).getString("matchreport"))) {
                valueField = "factuse";
            }

            String matchpattern = costDrivers.get(0).getString("matchpattern");

            if ("resource".equals(matchpattern)) {//资源
                resourceIds = new HashSet<>(32);
                for (DynamicObject costDriver : costDrivers) {
                    resourceIds.add(costDriver.getLong("resource"));
                }
            } else {
                // resourcetype is a comma list of letters A to E mapped to resource entities;
                // other letters are ignored, and an empty list yields no resources.
                Set<String> resTypeSet = new HashSet<>(32);
                String resTypes = costDrivers.get(0).getString("resourcetype");
                if (!StringUtils.isEmpty(resTypes)) {
                    String[] resTypsArr = resTypes.split(",");
                    for (String restype : resTypsArr) {
                        if ("A".equals(restype)) {
                            resTypeSet.add("mpdm_equipment");
                        } else if ("B".equals(restype)) {
                            resTypeSet.add("mpdm_toolsresource");
                        } else if ("C".equals(restype)) {
                            resTypeSet.add("mpdm_toolequip");
                        } else if ("D".equals(restype)) {
                            resTypeSet.add("mpdm_mould");
                        } else if ("E".equals(restype)) {
                            resTypeSet.add("mpdm_manuperson");
                        }
                    }
                }
                resourceIds = getResourceFromType(resTypeSet);
            }

            // No resources means no values rather than an unfiltered query.
            if (resourceIds.isEmpty()) {
                return null;
            }

            // No outsourcing condition applies on this path.
            return getResourceBillQtyBy(itemMap, resourceIds, valueField, "");
        } else {
            return getDiyData(itemMap);
        }
    }

    /**
     * 按复合成本驱动的公式计算成本对象的取值
     *
     * 通过成本驱动的成本分配维度，定位到对应的成本对象统计数据
     *
     * @return 成本对象取值，key为 org@costcenter@costobject@material
     */
    private static Map<String, BigDecimal> getComplexCostDriverValue(DynamicObject complexCostDriver,
        Map<String, Object> itemMap) {
        // Expands the driver's formula, gathers each referenced driver's values into one dataset
        // and lets FormulaUtil compute per cost object. A failure in formula completion is logged
        // and returns an empty map.
        Map<String, BigDecimal> costCenterValues = new HashMap<>();

        String formula = complexCostDriver.getString("formula");
        String currentNumber = complexCostDriver.getString("number");
        String currentName = complexCostDriver.getString("name");
        long costDriverId = complexCostDriver.getLong("id");

        try {
            formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, costDriverId);
        } catch (Exception e) {
            logger.error("getCompleteFormula error, formula is:{}", formula);
            return costCenterValues;
        }

        // analyticFormula returns tokens; only all-digit tokens are treated as cost driver ids.
        List<String> suffixList = FormulaUtil.analyticFormula(formula);
        DataSet opResultDs = null;
        DataSet totalDriverDs = null;

        // periodId, org and costaccount must all be present in itemMap.
        long periodId = (Long)itemMap.get("periodId");
        long orgId = (Long)itemMap.get("org");
        long costAccountId = (Long)itemMap.get("costaccount");

        List<String> materials = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(suffixList)) {
            for (String number : suffixList) {
                if (OPERATOR.indexOf(number) >= 0) {
                    continue;
                }

                if (!isInteger(number)) {
                    continue;
                }

                QFilter qFilter = new QFilter("id", "=", Long.parseLong(number));
                DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver",
                    "id,number,allocclass", qFilter.toArray());
                if (costDriver == null) {
                    continue;
                }

                costDriverId = costDriver.getLong("id");
                // itemMap is overwritten with each referenced driver so getCostDriverValue
                // computes that driver's values; afterwards the caller's map holds the last
                // referenced driver.
                itemMap.put("costdriver", costDriverId);
                itemMap.put("stdnumber", costDriver.getString("number"));
                String allocClass = costDriver.getString("allocclass");
                if (COSTCENTER.equals(allocClass)) {
                    // Cost-center drivers are summed per benefiting cost center, with costobject
                    // and material set to 0.
                    DataSet diyCostDriverDs =
                        FormulaUtil.getDiyDsOnCostCenter(costDriverId, orgId, costAccountId, periodId, "sca");
                    diyCostDriverDs = diyCostDriverDs.executeSql("select " + costDriverId
                        + " as costdriver,org,costcenter,benefcostcenter,0 as costobject,0 as material,sum(value) value group by costdriver,org,costcenter,benefcostcenter");
                    totalDriverDs = union(totalDriverDs, diyCostDriverDs);
                } else if (COSTOBJECT.equals(allocClass)) {
                    DataSet costDriverValue = getCostDriverValue(itemMap);

                    if (costDriverValue != null) {
                        // Cost-object drivers are summed per cost object and given benefcostcenter
                        // equal to costcenter, so both kinds share the same columns for the union.
                        costDriverValue = costDriverValue.executeSql("select " + costDriverId
                            + " as costdriver,org,costcenter,costobject,material,sum(value) value group by org,costcenter,costobject,material");
                        costDriverValue = costDriverValue.executeSql(
                            "select costdriver,org,costcenter,costcenter as benefcostcenter,costobject,material,value");
                    }

                    totalDriverDs = union(totalDriverDs, costDriverValue);
                } else {
                    // Drivers of any other allocclass are passed to the calculation by id as
                    // material drivers.
                    materials.add(String.valueOf(costDriverId));
                }

            }

            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("exp", suffixList);
            paramMap.put("material", materials);
            paramMap.put("orgId", orgId);
            paramMap.put("costAccountId", costAccountId);
            paramMap.put("periodId", periodId);
            paramMap.put("appId", "sca");

            // The calculation runs only when at least one referenced driver produced rows.
            if (totalDriverDs != null && !totalDriverDs.isEmpty()) {
                boolean isConSiAux = false;
                if (!CadEmptyUtils.isEmpty(materials)) {
                    QFilter qFilter = new QFilter("org", QCP.equals, orgId);
                    qFilter.and(new QFilter("costaccount", QCP.equals, costAccountId));
                    qFilter.and(new QFilter("appnum", QCP.equals, "sca"));

                    Set<Long> costDriverIds = new HashSet<>(16);
                    materials.forEach(s -> costDriverIds.add(Long.parseLong(s)));
                    qFilter.and(new QFilter("costdriver", QCP.in, costDriverIds));
                    qFilter.and(new QFilter("entryentity.matauxpty", QCP.not_equals, 0L));

                    // isConSiAux is true when any custom driver record of the material drivers for
                    // this org, account and appnum has a non-zero matauxpty.
                    isConSiAux = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
                }
                opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, totalDriverDs, isConSiAux);
            }
        }

        if (opResultDs != null) {
            for (Row row : opResultDs) {
                StringBuilder rowKey = new StringBuilder();
                rowKey.append(row.getString("org")).append("@");
                rowKey.append(row.getString("costcenter")).append("@");
                rowKey.append(row.getString("costobject")).append("@");
                rowKey.append(row.getString("material"));

                BigDecimal value = row.getBigDecimal("value");
                // Zero results are dropped, as in the other value maps.
                if (value.doubleValue() == 0D) {
                    continue;
                }

                costCenterValues.put(rowKey.toString(), value);
            }
        }

        return costCenterValues;
    }

    /**
     * True only for non-blank all-digit text; "007" passes, while "-5" and "1.5" fail.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Null-tolerant union; when both sets are present, distinct also removes identical rows.
     */
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {

        if (dataSet1 == null && dataSet2 == null) {
            return null;
        }

        if (dataSet1 == null) {
            return dataSet2;
        }

        if (dataSet2 == null) {
            return dataSet1;
        }

        DataSet result = dataSet1.union(dataSet2).distinct();
        return result;
    }

    /**
     * Work quantity bills for this driver and work activity within the period, summed per cost
     * object; null when there is no work activity.
     */
    private static Map<String, BigDecimal> getWorkActiveData(Map<String, Object> allocMap, Object workactId) {
        if (workactId == null) {
            return null;
        }

        String selectFields =
            "org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";

        QFilter filter = QFilter.of(
            "billstatus = 'C' and org = ? and costcenter = ? ",
            allocMap.get("org"), allocMap.get("costcenter"));
        filter.and(new QFilter("costdriver", QCP.equals, allocMap.get("costdriver")));
        filter.and(new QFilter("workactivity", QCP.equals, workactId));
        filter.and(QFilter.of("bizdate >= ? and bizdate <= ?", allocMap.get("begindate"), allocMap.get("enddate")));

        Object allocMatId = allocMap.get("material");
        if (allocMatId != null) {
            filter.and(new QFilter("entryentity.costobject.material", QCP.not_equals, allocMatId));
        }

        return queryStdValDataBy("sca_workqtycollec", selectFields, filter, allocMap);
    }

    /**
     * Custom driver bills for this org, cost center and driver whose cost objects have bizstatus
     * A, with an effectperiod set and a validity covering the period end.
     */
    private static Map<String, BigDecimal> getDiyData(Map<String, Object> allocMap) {
        String selectFields =
            "org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";

        QFilter filter = QFilter.of("org = ? and costcenter = ? ",
            allocMap.get("org"), allocMap.get("costcenter"));
        filter.and(new QFilter("costdriver", QCP.equals, allocMap.get("costdriver")));
        filter.and(new QFilter("entryentity.costobject.bizstatus", QCP.equals, "A"));

        Object allocMatId = allocMap.get("material");
        if (allocMatId != null) {
            filter.and(new QFilter("entryentity.costobject.material", QCP.not_equals, allocMatId));
        }

        if (allocMap.get("costaccount") != null) {
            filter.and(new QFilter("costaccount", QCP.equals, allocMap.get("costaccount")));
        }

        // A missing periodId becomes 0; when no period has that id, the validity date falls back
        // to today.
        long periodId = allocMap.get("periodId") == null ? 0 : (Long)allocMap.get("periodId");
        filter.and(new QFilter("effectperiod", QCP.not_equals, 0L));
        filter.and(getEffectDateFilter(periodId));

        return queryStdValDataBy("sca_diycostdriver", selectFields, filter, allocMap);
    }

    private static Long getLongVal(Long val) {
        if (val == null) {
            return 0L;
        } else {
            return val;
        }
    }

}
