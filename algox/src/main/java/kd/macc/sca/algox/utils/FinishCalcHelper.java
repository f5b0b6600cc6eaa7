/*
 * Works out which cost objects fall into the period-opening and period-closing calculation ranges,
 * and builds the shared query filters for it. The filter builders turn a CalcDataArgs into QFilter
 * conditions, and getCalcDataArgs maps an external JSON parameter onto CalcDataArgs.
 * getFinishedCostObject takes cost objects whose planned output bills closed within the period and
 * drops already-settled ones. It then adds back settled ones that have in-period cost change
 * records, or completion bills audited after their latest settlement. getWipCostObject joins cost
 * objects from six bill sources and then removes settled ones. Both load the period first and
 * rewrite an Integer period id to Long on the caller's args object.
 */
package kd.macc.sca.algox.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @Description 期初期末计算范围辅助类
 */
public class FinishCalcHelper {

    private static final Log logger = LogFactory.getLog(FinishCalcHelper.class);

    /**
     * @param args
     * @return QFilter
     * @Description 期初期末需要用到的通用过滤条件
     **/
    public static QFilter getCommonFilter(CalcDataArgs args) {
        // Keeps the period condition on and, through the next overload, the cost object and cost
        // account conditions too.
        return getCommonFilter(args, true);
    }

    /**
     * @param args
     * @param isPeriod
     * @return QFilter
     * @Description 期初期末需要用到的通用过滤条件
     **/
    public static QFilter getCommonFilter(CalcDataArgs args, boolean isPeriod) {
        return getCommonFilter(args, isPeriod, true, true);
    }

    /**
     * @param args
     * @param isPeriod
     * @param isCostoBject
     * @param isCostAcct
     * @return QFilter
     * @Description 期初期末需要用到的通用过滤条件
     **/
    public static QFilter getCommonFilter(CalcDataArgs args, boolean isPeriod, boolean isCostoBject, boolean isCostAcct) {
        // Without an org no filter is built and null is returned, so callers must check for null.
        // Each optional condition below is added only when its arg value is non-null and its flag
        // is true; for example, isPeriod false with a periodId set still leaves period out.
        if (args.getOrgId() == null) return null;
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        //成本账簿、期间、成本对象是否作为过滤条件由调用方决定
        if (args.getCostAcctId() != null && isCostAcct) {
            filter.and(new QFilter("costaccount", "=", args.getCostAcctId()));
        }
        if (args.getPeriodId() != null && isPeriod) {
            filter.and(new QFilter("period", "=", args.getPeriodId()));
        }
        if (args.getCostObjects() != null && isCostoBject) {
            // The whole costObjects collection becomes one "in" list, so a null collection skips
            // the condition.
            filter.and(new QFilter("costobject", "in", args.getCostObjects()));
        }
        return filter;
    }

    /**
     * @param args
     * @return QFilter
     * @Description 期初期末需要用到期初分录请求特殊把成本账簿条件去除
     **/
    public static QFilter getOrgAndCostCenterFilter(CalcDataArgs args) {
        // Uses the same rule of returning null when the org is missing, and adds cost center only
        // when the list is non-empty; cost account and period are never part of this filter.
        if (args.getOrgId() == null) return null;
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }
        return filter;
    }

    /**
     * @param args
     * @return QFilter
     * @Description 成本中心不是必录，选择了才生成对应过滤条件
     **/
    public static QFilter getCostCenterFilter(CalcDataArgs args) {
        // Returns null rather than an empty filter when no cost center is chosen, so the caller
        // must handle a null result.
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter = new QFilter("costcenter", "in", args.getCostCenterIds());
        }
        return filter;
    }

    /**
     * @param calcParam
     * @return CalcDataArgs
     * @Description 关联算法对外接口传参，和内部参数存在差异
     **/
    public static CalcDataArgs getCalcDataArgs(String calcParam) {
        // Renames the external keys to CalcDataArgs property names by text substitution before
        // deserializing; for example {"org":1,"period":2} becomes {"orgId":1,"periodId":2}.
        // replaceAll rewrites every match in the whole string, not only keys, and each step runs
        // on the output of the one before.
        calcParam = calcParam.replaceAll("org", "orgId");
        calcParam = calcParam.replaceAll("costaccount", "costAcctId");
        calcParam = calcParam.replaceAll("period", "periodId");
        calcParam = calcParam.replaceAll("costcenters", "costCenterIds");
        calcParam = calcParam.replaceAll("costobjects", "costObjects");
        calcParam = calcParam.replaceAll("costtypeid", "costTypeId");
        CalcDataArgs args = SerializationUtils.fromJsonString(calcParam, CalcDataArgs.class);
        return args;
    }

    /**
     * @param args 所需数据参数
     * @return Set<Long>
     * @Description 获取已完成的成本对象 并根据期间结束日期筛选数据
     **/
    public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
        // Label passed to queryDataSet for this query.
        String algoKey = "kd.macc.sca.algox.utils.FinishCalcHelper.getFinishedCostObject";
        QFilter costCenterFilter = null;
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            costCenterFilter = new QFilter("costcenter", "in", args.getCostCenterIds());
        }
        // Only bills in status C, owned by the accounting org and whose cost object has product
        // type C are candidates.
        QFilter plannedoutputFilter = new QFilter("billstatus", "=", "C");
        plannedoutputFilter.and(new QFilter("accountorg", "=", args.getOrgId()));
        plannedoutputFilter.and(new QFilter("costobject.producttype", "=", "C"));

        //获取期间的结束日期，然后找到结算日期在结束日期以内的
        if (args.getPeriodId() instanceof Integer) {
            // Rewrites an Integer period id as a Long on the caller's own args, so later filters
            // and the cache lookup receive a Long.
            args.setPeriodId(Long.valueOf(args.getPeriodId().toString()));
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");
        // Returns null, not an empty set, when the period cannot be loaded, so callers must handle
        // null here.
        if (CadEmptyUtils.isEmpty(period)) return null;
        //结束日期的时分秒清零
        Date endDate = trimDate(period.getDate("enddate"));
        //加一天，包含结束日期当天
        endDate = DateUtils.addHours(endDate, 24);
        // With the end date's time cleared and 24 hours added, "<" takes in the whole last day; a
        // bill closed at 23:59 on the last day passes, one closed at 00:00 the next day does not.
        plannedoutputFilter.and(new QFilter("closedatetime", "<", endDate));
        //结算日期不早于期间开始日期
        plannedoutputFilter.and(new QFilter("closedatetime", ">=", period.getDate("begindate")));
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            plannedoutputFilter.and(new QFilter("manuorg", "in", args.getManuOrgIds()));
        }
        // costCenterFilter stays null when no cost center is chosen and is passed as the second
        // filter array element.
        DataSet plannedoutputData = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill", "costobject.id costobjectid,closestatu,billstatus,closedatetime", new QFilter[]{plannedoutputFilter, costCenterFilter}, null);
        Set<Long> allcostObject = new HashSet<>();
        for (Row row : plannedoutputData) {
            //已关闭且关闭时间不晚于结束日期的才纳入
            if ((row.getBoolean("closestatu") || !"C".equals(row.getString("billstatus"))) && (!row.getBoolean("closestatu") || !row.getDate("closedatetime").after(endDate))) {
                allcostObject.add(row.getLong("costobjectid"));
            }
        }
        // Settled means a cad_costobjectaccount row in status B under the args cost account; those
        // objects are dropped from the finished range.
        Set<Long> settleObjs = getHasSettleCostobjectIds(args, allcostObject);
        allcostObject.removeAll(settleObjs);
        //成本变更记录：业务状态非B、来源业务时间在本期间内，且成本对象已结算的
        Set<Long> costChangeObjs = getCostChangeObjs(args, period);
        if (!costChangeObjs.isEmpty()) {
            costChangeObjs = getHasSettleCostobjectIds(args, costChangeObjs);
            logger.info("完工产品结算增加成本变更记录的范围：{}", JSON.toJSONString(costChangeObjs));
            allcostObject.addAll(costChangeObjs);
        }
        // May return null when no completion bill is newer than its settlement, hence the
        // emptiness check before adding.
        Set<Long> factCostobjectIds = getFactNeedAddRange(args, period);
        if (!CadEmptyUtils.isEmpty(factCostobjectIds)) {
            logger.info("完工产品结算增加完工单的范围：{}", JSON.toJSONString(factCostobjectIds));
            allcostObject.addAll(factCostobjectIds);
        }
        return allcostObject;
    }

    /**
     * @param args,period
     * @return Set<Long>
     * @Description 获取需要结算的成本变更记录的范围
     **/
    private static Set<Long> getCostChangeObjs(CalcDataArgs args, DynamicObject period) {
        // Picks cost change records for the org whose status is not B and whose source business
        // time lies in the same begin-to-end-day-plus-one window used for planned output bills.
        QFilter changeFilters = new QFilter("org", "=", args.getOrgId());
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            changeFilters.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }
        changeFilters.and(new QFilter("bizstatus", "!=", "B"));
        //单据日期也要在期间之内
        changeFilters.and(new QFilter("sourcebiztime", "<", DateUtils.addHours(trimDate(period.getDate("enddate")), 24)));
        changeFilters.and(new QFilter("sourcebiztime", ">=", period.getDate("begindate")));
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            changeFilters.and(new QFilter("costobject.manuorg", "in", args.getManuOrgIds()));
        }
        // Only the cost object id is read; the returned set holds each object once, whatever the
        // number of records.
        DataSet changeRecord = QueryServiceHelper.queryDataSet("changeRecord", "sca_costchangerecord",
                "costobject.id costobjectid", new QFilter[]{changeFilters}, null);
        return ScaCalcHelper.getLongIdSetFromDs(changeRecord, "costobjectid", false);
    }

    /**
     * <p>
     * 返回传入的成本对象集合中，已经结算的成本对象
     *
     * @param args            参数
     * @param allcostObject   所有需要考虑的成本对象
     * @return 已经结算的成本对象
     */
    private static Set<Long> getHasSettleCostobjectIds(CalcDataArgs args, Set<Long> allcostObject) {
        // Narrows the given ids to those with a status-B cost object account row under the args
        // cost account.
        QFilter coFilter = new QFilter("bizstatus", "=", "B");
        QFilter costAccountFilter = new QFilter("costaccount", "=", args.getCostAcctId());
        QFilter costobjectFilter = new QFilter("costobject", "in", allcostObject);
        DataSet costObjectData = QueryServiceHelper.queryDataSet("costobjectaccount", "cad_costobjectaccount",
                "costobject costobjectid", new QFilter[]{coFilter, costAccountFilter, costobjectFilter}, null);
        return ScaCalcHelper.getLongIdSetFromDs(costObjectData, "costobjectid", false);
    }

    /**
     * @param args,period
     * @return Set<Long>
     * @Description 获取需要结算的完工单的范围
     **/
    private static Set<Long> getFactNeedAddRange(CalcDataArgs args, DynamicObject period) {
        //按成本对象取本期完工单的最大审核日期
        DataSet factDs = getFactDs(args, period, true);
        // factDs here is already grouped, so each cost object carries its latest audit date.
        Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(factDs, "costobject", true);
        //获取成本对象结算时间，检查在真实审核时间在结算时间之后，就需要处理
        QFilter factFilter = new QFilter("bizstatus", "=", "B");
        factFilter.and("costaccount", "=", args.getCostAcctId());
        factFilter.and("costobject", "in", costobjectIds);
        // Reads settlement times of settled objects, keeps the latest createtime per object, joins
        // it to the latest audit date, and keeps objects settled before that audit; for example,
        // settled at 10:00 with a bill audited at 14:00 gives an object to recalculate.
        DataSet costObjectData = QueryServiceHelper.queryDataSet("algoxKey", "cad_costobjectaccount", "costobject costobjectid,createtime", factFilter.toArray(), null);
        //获取最大结算时间
        costObjectData = costObjectData.groupBy(new String[]{"costobjectid"}).max("createtime").finish();
        //关联完工单的最大审核日期
        costObjectData = costObjectData.join(factDs).on("costobjectid", "costobject")
                .select(new String[]{"costobjectid", "createtime"}, new String[]{"auditdate"})
                .finish().filter("createtime<auditdate");
        //结算时间在完工单真实审核日期之前才需要进行计算
        if (!costObjectData.isEmpty()) {
            return ScaCalcHelper.getLongIdSetFromDs(costObjectData, "costobjectid", false);
        }
        // Returns null when nothing qualifies; getFinishedCostObject checks for this before
        // adding.
        return null;
    }

    // 期末计算范围获取成本对象数据
    public static Set<Long> getWipCostObject(CalcDataArgs args) {
        // Each source's elapsed milliseconds are logged; start is reset before every block.
        long start = System.currentTimeMillis();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        if (args.getPeriodId() instanceof Integer) {
            args.setPeriodId(Long.valueOf(args.getPeriodId().toString()));
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");
        // Unlike getFinishedCostObject, a missing period gives an empty set here.
        if (CadEmptyUtils.isEmpty(period)) return costobjectIds;
        QFilter filter = new QFilter("accountorg", "=", args.getOrgId());
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter.and("costobject.costcenter", "in", args.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            filter.and("manuorg", "in", args.getManuOrgIds());
        }
        // Planned output bills must come from the sca app, be audited (C), have product type C and
        // a business date between begindate and enddate inclusive.
        filter.and("appnum", "=", "sca");
        filter.and("costobject.producttype", "=", "C");
        //业务日期在期间内
        filter.and("bizdate", ">=", period.getDate("begindate"));
        filter.and("bizdate", "<=", period.getDate("enddate"));
        filter.and("billstatus", "=", "C");
        DataSet plannedDataSet = QueryServiceHelper.queryDataSet("plannedoutputbill","cad_plannedoutputbill",
                "costobject",filter.toArray(),null);
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(plannedDataSet, "costobject", false));
        logger.info("期末计算范围-获取计划耗时：{}",System.currentTimeMillis()-start);

        start = System.currentTimeMillis();
        // Ungrouped completion bill rows are used here; only the cost object column is read.
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(getFactDs(args,period,false), "costobject", false));
        logger.info("期末计算范围-获取完工耗时：{}",System.currentTimeMillis()-start);

        start = System.currentTimeMillis();
        QFilter lastfilter = new QFilter("org", "=", args.getOrgId());
        //加入计算范围条件
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            lastfilter.and("costobject.costcenter", "in", args.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            lastfilter.and("costobject.manuorg", "in", args.getManuOrgIds());
        }
        lastfilter.and("costaccount", "=", args.getCostAcctId());
        // Adds cost objects that had status-A calculation results in the previous period under the
        // same cost account.
        lastfilter.and("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId()));
        lastfilter.and("bizstatus", "=", "A");
        DataSet lastDataSet = QueryServiceHelper.queryDataSet("CALCRESULT", "sca_calcresult",
                "costobject", lastfilter.toArray(), null);
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(lastDataSet, "costobject", false));
        logger.info("期末计算范围-获取上期计算结果单耗时：{}",System.currentTimeMillis()-start);

        start = System.currentTimeMillis();
        // Material allocations, absorbed cost bills and in-center allocations are each restricted
        // to this period and cost account.
        DataSet matAllocDs = getMatAllocDs(args);
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(matAllocDs, "costobject", false));
        logger.info("期末计算范围-获取材料分配单耗时：{}",System.currentTimeMillis()-start);

        start = System.currentTimeMillis();
        DataSet feeDs = getFeeDs(args);
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(feeDs, "costobject", false));
        logger.info("期末计算范围-本期吸收成本单耗时：{}",System.currentTimeMillis()-start);

        start = System.currentTimeMillis();
        DataSet csInnerAllocDs =  getCSInnerAllocDs(args);
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(csInnerAllocDs, "costobject", false));
        logger.info("期末计算范围-成本中心内分配单耗时：{}",System.currentTimeMillis()-start);

        start = System.currentTimeMillis();
        //剔除所有已结算的成本对象
        QFilter costAccountFilter = new QFilter("costaccount", "=", args.getCostAcctId());
        // The union of all sources is narrowed to settled objects, which are then removed, so only
        // unsettled cost objects are returned.
        costAccountFilter.and("costobject", "in", costobjectIds);
        costAccountFilter.and("bizstatus", "=", "B");
        DataSet closeCostObjectDs = QueryServiceHelper.queryDataSet("costobjectaccount", "cad_costobjectaccount",
                "costobject", costAccountFilter.toArray(), null);
        Set<Long> settleCostobjectIds = ScaCalcHelper.getLongIdSetFromDs(closeCostObjectDs, "costobject", false);
        costobjectIds.removeAll(settleCostobjectIds);
        logger.info("期末计算范围-获取未结算的成本对象耗时：{}",System.currentTimeMillis()-start);
        return costobjectIds;
    }

    /**
     * @param args
     * @return DataSet
     * @Description 【材料分配】业务状态为已分配
     **/
    private static DataSet getMatAllocDs(CalcDataArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            //按分录上的成本对象过滤
            filter.and("entryentity.costobejctentry.costcenter", "in", args.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            filter.and("entryentity.costobejctentry.manuorg", "in", args.getManuOrgIds());
        }
        filter.and("costaccount", "=", args.getCostAcctId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        // The entry cost object is aliased costobject so getWipCostObject reads every source
        // through the same column name.
        return QueryServiceHelper.queryDataSet("getMatAllocDs", "sca_matalloc", "entryentity.costobejctentry costobject", filter.toArray(), null);
    }

    /**
     * @param args
     * @return DataSet
     * @Description 【本期吸收成本】单据状态已审核
     **/
    private static DataSet getFeeDs(CalcDataArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter.and("costobject.costcenter", "in", args.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            filter.and("costobject.manuorg", "in", args.getManuOrgIds());
        }
        filter.and("costaccount", "=", args.getCostAcctId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("billstatus", "=", "C");
        // Absorbed cost bills must be audited (C) and belong to this period and cost account.
        return QueryServiceHelper.queryDataSet("getFeeDs", "sca_resourceabsorb", "costobject", filter.toArray(), null);
    }

    /**
     * @param args
     * @return DataSet
     * @Description 【本期实际完工单】单据状态已审核，可按成本对象取最大审核日期
     **/
    private static DataSet getFactDs(CalcDataArgs args, DynamicObject period, boolean isMaxAuditdate) {
        // Completion bills are chosen by audited status, sca app and a book date inside the
        // period, and narrowed by cost center and manufacturing org like the other sources.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter.and("entryentity.costobject.costcenter", "in", args.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            filter.and("entryentity.costobject.manuorg", "in", args.getManuOrgIds());
        }
        filter.and("billstatus", "=", "C");
        //入库日期大于等于期初开始日期，且小于等于期末结束日期
        filter.and("bookdate", ">=", period.getDate("begindate"));
        filter.and("bookdate", "<=", period.getDate("enddate"));
        filter.and("appnum", "=", "sca");
        //联副产品取主产品成本对象
        DataSet ds = QueryServiceHelper.queryDataSet("CAD_FACTNEDOUTPUTBILL", "cad_factnedoutputbill",
                "entryentity.costobject.mainproobj costobjectid,entryentity.costobject.id belongobj,auditdate", filter.toArray(), null);
        // Joint and by-products are counted on their main product's cost object: mainproobj 100 on
        // entry object 200 gives 100, while mainproobj 0 or null falls back to 200.
        ds=ds.select("case when costobjectid=0 or costobjectid is null then belongobj else costobjectid end costobject,auditdate");
        // With the flag on, each cost object keeps only its latest audit date, which
        // getFactNeedAddRange compares with settlement time.
        if(isMaxAuditdate){
            return ds.groupBy(new String[] {"costobject"}).max("auditdate").finish();
        }
        return ds;
    }
    /**
     * @param args
     * @return DataSet
     * @Description 【成本中心内分配】分配状态为已分配
     **/
    private static DataSet getCSInnerAllocDs(CalcDataArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter.and("entryentity.costobject.costcenter", "in", args.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            filter.and("entryentity.costobject.manuorg", "in", args.getManuOrgIds());
        }
        filter.and("costaccount", "=", args.getCostAcctId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        // Aliased costobject so the caller reads this source like the others.
        return QueryServiceHelper.queryDataSet("getCSInnerAllocDs", "cad_mfgfeeallocco", "entryentity.costobject costobject", filter.toArray(), null);
    }

    /**
     * @param date
     * @return Date
     * @Description 清除日期对象的时间
     **/
    private static Date trimDate(Date date) {
        // Calendar.getInstance uses the default time zone, so the cleared time is midnight in that
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTime();
    }
}
