/*
 * Query helpers for material cost allocation, mostly static. They resolve a material's account
 * type through its calc range, and group actual cost record rows by bill and bill entry. They also
 * gather a period's homemade materials and hand them to a diff allocation service, and list
 * material use collection entries not yet allocated. getMatAllocStdMap builds the keyed standard
 * map that getMatAllocStdCostDriver reads, so both must share the same key format.
 * dealBatchDataToSca adds to a material map owned by the caller, so repeated batches only query
 * materials not seen before.
 */
package kd.macc.sca.algox.alloc;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 分摊数据辅助类
 */

public class MatAllocDataHelper {

    /**
     * 获取成本类别
     *
     * @param costAccountId
     * @param orgId
     * @param matId
     * @return
     */
    public static String getAccountType(Long costAccountId, Long orgId, Long matId) {
        // 成本计算范围
        List<QFilter> calRangeQfList = new ArrayList<>();
        // The calc range is looked up by cost account and head calc org together.
        calRangeQfList.add(new QFilter("costaccount", QCP.equals, costAccountId));
        calRangeQfList.add(new QFilter("headcalorg", QCP.equals, orgId));

        // If several calc ranges match, only the first returned row is used below.
        DynamicObjectCollection calRanges = QueryServiceHelper.query("cal_bd_calrange","id, costaccount, accounttype", calRangeQfList.toArray(new QFilter[0]));
        if (calRanges.isEmpty()) {
            return "";
        }
        DynamicObject calRange = calRanges.get(0);

        // 成本类别设置
        List<QFilter> accountTypeQfList = new ArrayList<>();
        // Account type settings are searched within that calc range's id for this one material.
        accountTypeQfList.add(new QFilter("calrange", QCP.equals, calRange.getLong("id")));
        accountTypeQfList.add(new QFilter("entry.material", QCP.equals, matId));
        DynamicObjectCollection accountTypes = QueryServiceHelper.query(
                "cal_bd_accounttype",
                "calrange.costaccount AS costaccount, entry.material AS material, entry.accounttype AS accounttype",
                accountTypeQfList.toArray(new QFilter[0])
        );
        // With no material-specific setting, the calc range's own default account type applies, so
        // an empty string is returned only when no calc range exists at all.
        if (accountTypes.isEmpty()) {
            return calRange.getString("accounttype");
        }
        DynamicObject accountType = accountTypes.get(0);

        return accountType.getString("accounttype");
    }

    /**
     * 获取实际成本
     * 
     * @param costAccountId 成本核算账簿ID
     * @param sourceBillEntryIds 单据行ID列表
     * @return 实际成本
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> getCalCostRecord(Long costAccountId, List<Long> sourceBillEntryIds) {
        // 单据信息
        DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillEntryIds);

        // { 单据ID: { 单据行ID: [成本分录] } }
        Map<Long, Map<Long, List<DynamicObject>>> resultMap = new HashMap<>();
        // Each row is one cost element sub-entry, because the query flattens
        // entry.subentrycostelement, so one bill entry can collect several rows.
        costRecords.forEach(e -> {
            Long bizbillid = e.getLong("bizbillid");
            long bizbillentryid = e.getLong("bizbillentryid");

            // The inner map per bill is created on first sight of that bill id; later rows of the
            // same bill reuse it.
            Map<Long, List<DynamicObject>> calCostRecEntryMap = resultMap.get(bizbillid);
            if (calCostRecEntryMap == null) {
                calCostRecEntryMap = new HashMap<>();
                resultMap.put(bizbillid, calCostRecEntryMap);
            }

            // Rows of the same bill entry are appended in query order, so a list holds every
            // element row of that entry.
            calCostRecEntryMap.computeIfAbsent(bizbillentryid, s -> new ArrayList<>()).add(e);
        });

        return resultMap;
    }

    /**
     * 获取实际成本分录信息
     * 
     * @param costAccountId
     * @param sourceBillEntryIds
     * @return
     */
    private static DynamicObjectCollection getCalCostRecordData(Long costAccountId, List<Long> sourceBillEntryIds) {
        // The aliases (bizbillentryid, actualcost, subactualcost, element and the others) are the
        // names that getCalCostRecord and its callers read from each row.
        String fields = "bizbillid,entry.bizbillentryid AS bizbillentryid,entry.actualcost AS actualcost,entry.material AS material," +
                "entry.mversion.id AS matversion,entry.assist.id AS auxpty,entry.subentrycostelement.sub_actualcost AS subactualcost,"+
                "entry.subentrycostelement.sub_unitactualcost AS subunitactualcost,entry.subentrycostelement.costelement AS element,"+
                "entry.subentrycostelement.costsubelement AS subelement";
        // Only cost records of the given account whose entry points at one of the source bill
        // entry ids are returned.
        DynamicObjectCollection costRecords = QueryServiceHelper.query(
                "cal_costrecord_subentity",
                fields,
                new QFilter[]{
                        new QFilter("entry.bizbillentryid", QCP.in, sourceBillEntryIds),
                        new QFilter("costaccount", QCP.equals, costAccountId)
                }
        );

        return costRecords;
    }


    /**
     * 根据计划产出单/生产订单/委外件,获取自制品的item
     * @param commonParam 公共参数
     * @param bizParamList item
     * @param accountorgID 核算组织
     * @param bdPeriodID 期间id
     */
    public static void getHomemadeRange(Map<String,Object> commonParam,List<Map<String, Object>> bizParamList
            , Long accountorgID, Long bdPeriodID) {
            
        // An empty argument stops the call with a business exception before any query runs.
        if (CadEmptyUtils.isEmpty(commonParam) || CadEmptyUtils.isEmpty(bizParamList)
                || CadEmptyUtils.isEmpty(accountorgID) || CadEmptyUtils.isEmpty(bdPeriodID)) {
            throw new KDBizException(ResManager.loadKDString("调用服务失败，请检参数是否正确。", "MatAllocDataHelper_0", "macc-sca-algox"));
        }
        // 计划产出单
        String algoKey = "kd.macc.sca.algox.utils.FinishCalcHelper.getFinishedCostObject";
        // Planned output bills must have billstatus "C" and belong to the accounting org.
        QFilter plannedoutputFilter = new QFilter("billstatus","=","C");
        plannedoutputFilter.and(new QFilter("accountorg", QCP.equals, accountorgID));
        // 根据期间获取自制品范围
        DynamicObject period = BusinessDataServiceHelper.loadSingle(bdPeriodID, "bd_period");
        // A period id that loads nothing returns quietly, without adding to bizParamList or
        // dispatching.
        if (CadEmptyUtils.isEmpty(period)) {
            return;
        }
        // Both bounds are inclusive, so bills dated on the period's first or last day are
        // included.
        plannedoutputFilter.and(new QFilter("bizdate", QCP.less_equals, period.getDate("enddate")));
        plannedoutputFilter.and(new QFilter("bizdate", QCP.large_equals, period.getDate("begindate")));
        // The algoKey string only names the query for the DataSet engine; the result holds one
        // costobject column.
        DataSet costObject = QueryServiceHelper.queryDataSet(algoKey,"cad_plannedoutputbill","costobject", new QFilter[]{plannedoutputFilter},null);
        // 获取生产订单
        List<String> mftorderBillnos = new ArrayList<>();
        Map<Object,DynamicObject> costObjectMap;
        // getCostObjectIds reads the whole DataSet before the finally block closes it, and the
        // close runs even if loading fails.
        try {
            costObjectMap = getCostObjectIds(costObject);
        } finally {
            costObject.close();
        }
        if (costObject != null && costObjectMap.size() > 0) {
            Iterator<Map.Entry<Object, DynamicObject>> iterator= costObjectMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Object, DynamicObject> object = iterator.next();
                // Each cost object's srcbillnumber is taken as a production order number;
                // duplicates are kept and do no harm in the IN filter.
                mftorderBillnos.add(object.getValue().getString("srcbillnumber"));
            }
        }
        // 生产订单里面的核心件或者委外件
        QFilter filterBillno = new QFilter("billno", "in", mftorderBillnos);
        // Only production orders with taskstatus "C" are read, one row per tree entry with its
        // material number.
        QFilter filterTaskstatus = new QFilter("taskstatus", "=", "C");
        DynamicObjectCollection mftorderMaterialCollection = QueryServiceHelper.query("pom_mftorder", "treeentryentity.material.number number", new QFilter[]{filterBillno,filterTaskstatus});
        List<String> materialNumbers = new ArrayList<>();
        for (DynamicObject dynamicObject : mftorderMaterialCollection) {
            materialNumbers.add(dynamicObject.getString("number"));
        }
        // 过滤非自制品
        Set<Long> materialIds = new HashSet<>();
        // Each material number loads its manufacturing info separately. Rows with materialattr
        // "10030" are skipped, and so is any material id already collected, so each id is added
        // once.
        for (String materialBillno : materialNumbers) {
            DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo",
                    "material,materialattr", new QFilter("material.number","=",materialBillno).toArray());
            if ("10030".equals(material.getString("materialattr")) || materialIds.contains(material.getLong("material.id"))) {
                continue;
            }
            materialIds.add(material.getLong("material.id"));
        }
        // One map holding the material id set is appended to the caller's list, which is then sent
        // whole, with any maps it already had.
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("materials", materialIds);
        bizParamList.add(bizParam);
        // 调用分摊
        DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc", new Object[]{commonParam, bizParamList});
    }
    /**
     * Cost object ids are deduplicated in a set. An empty DataSet returns an empty map without
     * calling the cache loader; otherwise the map is keyed by cost object id.
     */
    private static Map<Object,DynamicObject> getCostObjectIds(DataSet costObject) {
        Set<Long> costObjectIds = new HashSet<>(16);
        for (Row row : costObject) {
            costObjectIds.add(row.getLong("costobject"));
        }
        if (costObjectIds.size() == 0) {
            return new HashMap<>(16);
        }
        return BusinessDataServiceHelper.loadFromCache(costObjectIds.toArray(), "cad_costobject");
    }

    /**
     * 获取本月开始日期0点
     * @return
     */
    public static Date getBeginDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so the one-based month is reduced by one; for example,
        // any day in month 7 becomes day 1 of month 7 before its time is cleared.
        calendar.set(getNowYear(), getNowMonth() - 1, 1);
        return getDayStartTime(calendar.getTime());
    }

    /**
     * 获取当前年份
     * @return
     */
    public static Integer getNowYear() {
        Date date = new Date();
        GregorianCalendar gc = (GregorianCalendar) Calendar.getInstance();
        gc.setTime(date);
        return gc.get(Calendar.YEAR);
    }

    /**
     * 获得本月是几月
     * @return
     */
    public static int getNowMonth() {
        Date date = new Date();
        GregorianCalendar gc = (GregorianCalendar) Calendar.getInstance();
        gc.setTime(date);
        // Calendar.MONTH counts from 0, so one is added to give 1 for January through 12 for
        // December.
        return gc.get(Calendar.MONTH) + 1;
    }

    /**
     * 获取某时间的0点
     * @param d
     * @return
     */
    public static Timestamp getDayStartTime(Date d) {
        Calendar calendar = Calendar.getInstance();
        // A null date leaves the calendar at the current time, giving the start of today.
        if (null != d){
            calendar.setTime(d);
        }
        // This setter leaves milliseconds untouched, so they are cleared on the next line to land
        // exactly on 00:00:00.000.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0,0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Timestamp(calendar.getTimeInMillis());
    }


    /**
     * Deletes the purchase diff allocation rows of the args' org, period and cost account. It
     * returns true only when at least one such row existed before the delete, and false when
     * nothing matched.
     */
    public boolean difftDelete(CalcDataArgs args) {
        boolean delStatus = false;
        QFilter filter = new QFilter("org.id", QCP.equals, args.getOrgId());
        filter.and(new QFilter("period.id", QCP.equals, args.getPeriod()));
        filter.and(new QFilter("costaccount.id", QCP.equals, args.getCostAccount()));
        if (QueryServiceHelper.exists("sca_purchdiffalloc", filter.toArray())) {
           DeleteServiceHelper.delete("sca_purchdiffalloc", filter.toArray());
           delStatus = true;
        }
        return delStatus;
    }

    /**
     * The entries of audited material use collections of the org and application booked in the
     * current period of the cost account (limited to its cost objects when some are given) that
     * have no allocation bill in that account and period yet.
     *
     * @param costAccountMap org, costaccountId, currentperiodId and optionally costObjectList
     * @return the collection entry ids; empty when the period does not exist
     */
    @SuppressWarnings("unchecked")
    public static List<Long> getImportDataToList(Map<String, Object> costAccountMap, String appnum) {
        List<Long> entryIds = new ArrayList<>(16);
        Object periodId = costAccountMap.get("currentperiodId");
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", QCP.equals, periodId).toArray());
        if (period == null) {
            return entryIds;
        }
        QFilter orgFilter = new QFilter("org", QCP.equals, costAccountMap.get("org"));
        QFilter allocFilter = new QFilter("costaccount", QCP.equals, costAccountMap.get("costaccountId"));
        allocFilter.and("period", QCP.equals, periodId);
        // The matcollect values of existing allocation bills are compared below with collection
        // entry ids, so an entry referenced by any allocation bill of this account and period is
        // excluded.
        Set<Long> importedIds = new HashSet<>(16);
        for (DynamicObject alloc : QueryServiceHelper.query("sca_matalloc", "matcollect",
                new QFilter[] {orgFilter, allocFilter})) {
            importedIds.add(alloc.getLong("matcollect"));
        }
        QFilter filter = new QFilter("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appnum);
        filter.and("bookdate", QCP.large_equals, period.getDate("begindate"));
        filter.and("bookdate", QCP.less_equals, period.getDate("enddate"));
        // The cost object limit applies only when the map carries a non-empty list.
        List<Long> costObjectList = (List<Long>) costAccountMap.get("costObjectList");
        if (!CadEmptyUtils.isEmpty(costObjectList)) {
            filter.and("entryentity.costobject", QCP.in, costObjectList);
        }
        // The query yields one row per collection entry, sorted by entry id, so the returned ids
        // come out in ascending order.
        for (DynamicObject entry : QueryServiceHelper.query("sca_matusecollect", "entryentity.id entryid",
                new QFilter[] {orgFilter, filter}, "entryentity.id")) {
            long entryId = entry.getLong("entryid");
            // Entry id 0 and already allocated entries are skipped.
            if (entryId != 0L && !importedIds.contains(entryId)) {
                entryIds.add(entryId);
            }
        }
        return entryIds;
    }

    /**
     * The cost drivers of the org's material allocation standards of the application, keyed by
     * "org@costcenter" for a standard of a whole cost center, "org@costcenter@material@id" for a
     * material and "org@costcenter@group@id" for a material group.
     */
    public static Map<String, Long> getMatAllocStdMap(Long orgId, String appnum) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("appnum", QCP.equals, appnum);
        Map<String, Long> stdMap = new HashMap<>(16);
        for (DynamicObject std : QueryServiceHelper.query("cad_matallocstd",
                "org,costcenter,material,materialgroup,costdriver", filter.toArray())) {
            // For example, org 1, cost center 2 and material 3 give the key "1@2@material@3". A
            // row with neither material nor group keeps the plain "1@2" key.
            String key = std.getLong("org") + "@" + std.getLong("costcenter");
            // When a standard has both a material and a group, only the material goes into the
            // key.
            if (std.getLong("material") != 0L) {
                key += "@material@" + std.getLong("material");
            } else if (std.getLong("materialgroup") != 0L) {
                key += "@group@" + std.getLong("materialgroup");
            }
            // Rows that produce the same key overwrite each other, so the last one returned wins.
            stdMap.put(key, std.getLong("costdriver"));
        }
        return stdMap;
    }

    /**
     * The cost driver of the most specific allocation standard of the cost center that fits:
     * that of the material, else that of its material group, else that of the cost center;
     * 0 when none fits. Standards are not kept per manufacturing org, version or aux property.
     */
    public static Long getMatAllocStdCostDriver(Long orgId, Long manuOrgId, Long costCenterId, Long materialId,
            Long matVersionId, Long auxptyId, Long materialGroupId, Map<String, Long> matAllocStdMap) {
        // Lookup falls from most to least specific. With the map {"1@2@group@9": 5, "1@2": 7},
        // material 3 in group 9 misses "1@2@material@3", then finds 5 under the group key; a
        // material in another group falls through to 7.
        String key = orgId + "@" + costCenterId;
        Long costDriver = matAllocStdMap.get(key + "@material@" + materialId);
        if (costDriver == null) {
            costDriver = matAllocStdMap.get(key + "@group@" + materialGroupId);
        }
        if (costDriver == null) {
            costDriver = matAllocStdMap.get(key);
        }
        return costDriver == null ? 0L : costDriver;
    }

    /**
     * Puts the materials of the collection entries that are not in matMap yet into it, with
     * their name (materialname) and whether they use versions and aux properties.
     */
    public static void dealBatchDataToSca(List<DynamicObject> scaProcessList, Map<String, Object> costAccountMap,
            Map<Long, DynamicObject> matMap, Map<String, Long> matAllocStdMap) {
        Set<Long> materialIds = new HashSet<>(16);
        // Only materials missing from matMap are gathered, each once, through the set.
        for (DynamicObject bill : scaProcessList) {
            if (!matMap.containsKey(bill.getLong("material"))) {
                materialIds.add(bill.getLong("material"));
            }
        }
        // When every material is already cached, no query runs.
        if (materialIds.isEmpty()) {
            return;
        }
        for (DynamicObject mat : QueryServiceHelper.query("bd_material",
                "id,name materialname,isusematver,isuseauxpty", new QFilter("id", QCP.in, materialIds).toArray())) {
            // Each row is keyed by material id and carries materialname, isusematver and
            // isuseauxpty.
            matMap.put(mat.getLong("id"), mat);
        }
    }
}
