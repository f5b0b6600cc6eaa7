/*
 * Computes ending work-in-process material and fee balances for a set of cost objects and writes
 * them as calculation result bills of entity sca_calcresult. beforCalculate unions several queries
 * on the args entity: prior-period ending balances as opening, current-period material and fee
 * amounts, standard completion cost from MatCostHelper, and prior-period cumulative completion.
 * Each query is shaped to a common column list with zeros where it supplies nothing, and the
 * merged set is grouped on groupFields with its measures summed. saveBy then loads the period's
 * existing result bills by cost object, rebuilds their entries from the summed rows and saves them
 * in batches of 500 through SaveCalcResultTask.
 */
package kd.macc.sca.algox.wip;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.sca.algox.utils.LogHelper;
import kd.macc.sca.algox.utils.LowTimer;
import kd.macc.sca.algox.utils.MatCostHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class MatFinalCalcProcessor extends AbstractCalcProcessor {

    /**
     * A fixed pool with one worker, static so all instances share it; the save path below runs its
     * tasks directly on the calling thread rather than submitting them here.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("MatFinalCalcProcessor", 1);

    MatFinalCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }
    /**
     * Grouping key for the merged data set: rows from all sources that agree on these fourteen
     * columns are summed into one result line. Period is not in the key, so prior-period and
     * current-period rows of the same line merge.
     */
    private String groupFields = "orgid,costaccountid,costobjectid,costcenterid,resourceid,costlevel,calcbasis,elementid,subelementid,materialid,auxptyid,matversionid,datatype,difftype";
    /**
     * After summing, stdqty and stdcost are renamed to pdcompqty and pdcompanount, so the
     * completion figures saveBy reads are the summed standard values; the source columns already
     * carrying those names are not among the summed columns.
     */
    private String selectGroupFields = groupFields + ",pdstartqty,pdstartamount,pdcurrqty,pdcurramount,stdqty pdcompqty,stdcost pdcompanount,pdendqty,pdendamount,totalqty,totalamount,totalstdqty,totalstdamount,costupdatediffamt";

    /**
     * Column template for the previous-period and current-period queries: the first %s fills the
     * datatype column, the second the eight period quantity and amount columns, and the other
     * measures are literal 0 so the result unions with the other sources. costlevel is blanked for
     * entries whose stored datatype is '1', so such lines group without a cost level.
     */
    private String getSelectField() {
        return "org orgid,costaccount costaccountid,costobject costobjectid,costcenter costcenterid,period periodid,entryentity.resource resourceid,case when entryentity.datatype == '1' then '' else entryentity.costlevel end costlevel,entryentity.calcbasis calcbasis,entryentity.element elementid,entryentity.subelement subelementid," +
                "entryentity.material materialid,entryentity.auxpty auxptyid,entryentity.matversion matversionid,%s,entryentity.difftype difftype,entryentity.caltype caltype,0 stdqty,0 stdcost,0 totalqty,0 totalamount,%s,entryentity.diff diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
    }

    /**
     * Same as getSelectField but with costlevel always '', for the fee query that supplies a
     * literal '1' datatype; the case expression in getSelectField tests the stored
     * entryentity.datatype, not the literal, so it would not blank the level there.
     */
    private String getSelectFieldOfDatatype() {
        return "org orgid,costaccount costaccountid,costobject costobjectid,costcenter costcenterid,period periodid,entryentity.resource resourceid,'' costlevel,entryentity.calcbasis calcbasis,entryentity.element elementid,entryentity.subelement subelementid," +
                "entryentity.material materialid,entryentity.auxpty auxptyid,entryentity.matversion matversionid,%s,entryentity.difftype difftype,entryentity.caltype caltype,0 stdqty,0 stdcost,0 totalqty,0 totalamount,%s,entryentity.diff diff,0 totalstdqty,0 totalstdamount,0 costupdatediffamt";
    }

    /**
     * Template for the prior-period cumulative completion query: it carries totalqty, totalamount,
     * stdqty as totalstdqty, stdamount as totalstdamount and costupdatediffamt, with all period
     * columns 0 and costlevel kept as stored.
     */
    private String getSelectField4TotalComp() {
        return "org orgid,costaccount costaccountid,costobject costobjectid,costcenter costcenterid,period periodid,entryentity.resource resourceid,entryentity.costlevel costlevel,entryentity.calcbasis calcbasis,entryentity.element elementid,entryentity.subelement subelementid,entryentity.material materialid,entryentity.auxpty auxptyid,entryentity.matversion matversionid,entryentity.datatype datatype,entryentity.difftype difftype," +
                "entryentity.caltype caltype,0 stdqty,0 stdcost,entryentity.totalqty totalqty,entryentity.totalamount totalamount,0 pdstartqty,0 pdstartamount,0 pdcurrqty,0 pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount,entryentity.diff diff,entryentity.stdqty totalstdqty,entryentity.stdamount totalstdamount,entryentity.costupdatediffamt costupdatediffamt";
    }
    /**
     * The two fee queries read the same fee rows, labelling them once as datatype '1' without cost
     * level and once as datatype '2'; material rows keep their stored datatype and are split so
     * each part joins the fee rows of the same datatype.
     */
    @Override
    public void beforCalculate(CalcDataArgs args) {
        //1、上期数据
        DataSet pervDataSet = getPrevPeriodData(args);
        //2、当期材料数据
        DataSet currMatDataSet = getMatCurrentPeriodData(args);
        //3、当期费用数据（datatype=1）
        DataSet currFeeCountDataSet = getFeeCurrentPeriodData(args,"'1' datatype");
        //4、当期费用数据（datatype=2）
        DataSet currFeeSubDataSet = getFeeCurrentPeriodData(args,"'2' datatype");

        //按datatype拆分材料数据并与费用数据合并
        DataSet currCountMatDataSet = currMatDataSet.copy().filter("datatype = '1'").union(currFeeCountDataSet);
        // The copy() taken above leaves currMatDataSet readable, so this second filter takes its
        // datatype '2' rows, which are joined with the datatype '2' fee rows.
        DataSet currMfgFeeFromMat = currMatDataSet.filter("datatype = '2'");
        DataSet currSubMatDataSet = currMfgFeeFromMat.union(currFeeSubDataSet);

        //5、完工标准成本
        DataSet compDataSet = MatCostHelper.getStdCost(args);

        //6、上期累计完工数据
        DataSet prevTotalCompDataSet = getPrevPeriodTotalCompData(args);
        // 合并数据
        DataSet dataSet = pervDataSet
                .union(currCountMatDataSet)
                .union(currSubMatDataSet)
                .union(compDataSet)
                .union(prevTotalCompDataSet);

        //分组计算总额 上期 + 本期-完工
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFields.split(","));
        // Each measure is summed per key; e.g. a line with 10 opening qty from last period, 5
        // current qty and 12 standard completion qty gives pdstartqty 10, pdcurrqty 5 and stdqty
        // 12, from which saveBy derives an ending qty of 3.
        groupbyDataSet.sum("pdstartqty");
        groupbyDataSet.sum("pdstartamount");
        groupbyDataSet.sum("pdcurrqty");
        groupbyDataSet.sum("pdcurramount");
        groupbyDataSet.sum("stdqty");
        groupbyDataSet.sum("stdcost");
        groupbyDataSet.sum("pdendqty");
        groupbyDataSet.sum("pdendamount");
        groupbyDataSet.sum("totalqty");
        groupbyDataSet.sum("totalamount");
        groupbyDataSet.sum("totalstdqty");
        groupbyDataSet.sum("totalstdamount");
        groupbyDataSet.sum("costupdatediffamt");

        dataSet = groupbyDataSet.finish().select(selectGroupFields);

        saveBy(dataSet);
    }


    /**
     * Opening balances: the previous period's pdendqty and pdendamount become pdstartqty and
     * pdstartamount for caltype '1' or '2'. Two queries with the same columns are unioned, the
     * first for difftype '1' or '2' and the second for difftype '3'.
     */
    private DataSet getPrevPeriodData(CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters, "org");
        args.wrapQFilter4CostObjects(filters, "costobject");

        //计算类型=1，2，差异类型=1，2
        filters.add(new QFilter("entryentity.caltype", "in", Arrays.asList("1", "2")));
        filters.add(new QFilter("entryentity.difftype", "in", Arrays.asList("1", "2")));
        filters.add(new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId())));

        String selectField = String.format(getSelectField(), "entryentity.datatype datatype",
                "entryentity.pdendqty pdstartqty,entryentity.pdendamount pdstartamount,0 pdcurrqty,0 pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount");
        DataSet matAndMfgDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getPrevPeriodData"), args.getEntity(), selectField, filters.toArray(new QFilter[0]), null);
        //查询差异类型=3 的成本更新差异数据
        filters.remove(4);
        filters.add(new QFilter("entryentity.difftype", "=", "3"));
        DataSet updateCostDiffDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getPrevPeriodData"), args.getEntity(), selectField, filters.toArray(new QFilter[0]), null);


        return matAndMfgDataSet.union(updateCostDiffDataSet);
    }

    /**
     * Prior-period cumulative completion for caltype '1' or '3'; in saveBy it is the base to which
     * this period's completion is added.
     */
    private DataSet getPrevPeriodTotalCompData(CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>();

        args.warpQFilter4Org(filters, "org");

        args.wrapQFilter4CostObjects(filters, "costobject");

        //计算类型=1，3
        filters.add(new QFilter("entryentity.caltype", "in", Arrays.asList("1", "3")));
        filters.add(new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId())));


        String selectField = getSelectField4TotalComp();

        return QueryServiceHelper.queryDataSet(getAlgoKey("getPrevPeriodTotalCompData"), args.getEntity(), selectField, filters.toArray(new QFilter[0]), null);
    }

    /**
     * Current-period material amounts for entries whose caltype equals the material calc type from
     * args and whose difftype is '1' or '2'; only pdcurrqty and pdcurramount are taken and the
     * stored datatype is kept.
     */
    private DataSet getMatCurrentPeriodData(CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>();

        args.warpQFilter4Period(filters, "org", true);

        args.wrapQFilter4CostObjects(filters, "costobject");

        filters.add(new QFilter("entryentity.caltype", "=", args.getMatCalType()));
        filters.add(new QFilter("entryentity.difftype", "in", Arrays.asList("1", "2")));

        String selectField = String.format(getSelectField(), "entryentity.datatype datatype",
                "0 pdstartqty,0 pdstartamount,entryentity.pdcurrqty pdcurrqty,entryentity.pdcurramount pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount");

        return QueryServiceHelper.queryDataSet(getAlgoKey("getMatCurrentPeriodData"), args.getEntity(), selectField, filters.toArray(new QFilter[0]), null);
    }

    /**
     * Current-period fee amounts for the manufacturing calc type; dataTypeField is a select
     * expression put in the datatype slot, and any value other than "'2' datatype" chooses the
     * template that blanks costlevel.
     */
    private DataSet getFeeCurrentPeriodData(CalcDataArgs args, String dataTypeField) {
        List<QFilter> filters = new ArrayList<>();

        args.warpQFilter4Period(filters, "org", true);

        args.wrapQFilter4CostObjects(filters, "costobject");

        filters.add(new QFilter("entryentity.caltype", "=", args.getMfgCalType()));
        filters.add(new QFilter("entryentity.difftype", "in", Arrays.asList("1", "2")));

        String selectField = String.format(("'2' datatype".equals(dataTypeField) ? getSelectField() : getSelectFieldOfDatatype()), dataTypeField,
                "0 pdstartqty,0 pdstartamount,entryentity.pdcurrqty pdcurrqty,entryentity.pdcurramount pdcurramount,0 pdcompqty,0 pdcompanount,0 pdendqty,0 pdendamount");

        return QueryServiceHelper.queryDataSet(getAlgoKey("getFeeCurrentPeriodData"), args.getEntity(), selectField, filters.toArray(new QFilter[0]), null);
    }

    /**
     * Builds or refreshes one sca_calcresult bill per cost object from the grouped rows, then
     * saves the bills.
     */
    private void saveBy(DataSet dataSet) {
        List<QFilter> filters = new ArrayList<>();

        getArgs().warpQFilter4Period(filters, "org", true);

        getArgs().wrapQFilter4CostObjects(filters, "costobject");

        List<DynamicObject> items = new ArrayList<>(10);

        // The returned entity type is not used.
        EntityMetadataCache.getDataEntityType(getArgs().getEntity());
        // 准备计算结果单对象
        Map<Object, DynamicObject> calcResultMap = getCalcResultDynamicObject();

        // 准备结果
        DataSet dataSet1 = dataSet.copy();
        //成本对象下的数据
        Map<Object, List<Row>> costObjectInfos = new HashMap<>(10);

        // key：成本对象  value:行数据信息
        for (Row row : dataSet1) {
            // Buckets rows by cost object; a list is created the first time an id is seen and put
            // back each time, so rows keep their data-set order.
            Object costObjectId = row.get("costobjectid");
            List<Row> costObjectInfo = costObjectInfos.get(costObjectId);
            if (costObjectInfo == null) {
                costObjectInfo = new ArrayList<>(10);
            }
            costObjectInfo.add(row);
            costObjectInfos.put(costObjectId, costObjectInfo);
        }

        // Material sub-element ids, used at the end of the row loop to choose difftype '1' or '2'.
        Set<Long> matSubElement = ElementHelper.getMatSubEle();
        //按照成本对象 一个成本对象一个单据
        int size = getArgs().getCostObjects().size();
        // Ceiling of the cost-object count over 500, e.g. 1201 cost objects give 3; it sizes the
        // latch passed to the save tasks.
        int count = size % 500 == 0 ? size / 500 : size / 500 + 1;
        // Every cost object with an existing bill gets it in items, including those with no rows, so
        // existing bills are saved again even when nothing was computed for them; new bills are
        // added only when rows exist.
        for (Object objectId : getArgs().getCostObjects()) {
            // Existing bills are reused so they keep their id; other cost objects start from a new
            // sca_calcresult object.
            DynamicObject item = calcResultMap.containsKey(objectId) ? calcResultMap.get(objectId) : BusinessDataServiceHelper.newDynamicObject("sca_calcresult");

            List<Row> rows = costObjectInfos.get(objectId);
            if (calcResultMap.containsKey(objectId) || !CadEmptyUtils.isEmpty(rows)) {
                items.add(item);
            }
            if (CadEmptyUtils.isEmpty(rows)) {
                continue;
            }

            // Existing entries are pruned through CalcHelper before new ones are added: the second
            // argument is '2' when the material calc type is '3' and '4' otherwise, and '1', '3'
            // and '5' are always passed; updateCalType is then applied to what remains.
            DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
            if ("3".equals(getArgs().getMatCalType())) {
                CalcHelper.clearSpecialEntry(entrys, "2", null);
            } else {
                CalcHelper.clearSpecialEntry(entrys, "4", null);
            }
            CalcHelper.clearSpecialEntry(entrys, "1", null);
            CalcHelper.clearSpecialEntry(entrys, "3", null);
            CalcHelper.clearSpecialEntry(entrys, "5", null);
            CalcHelper.updateCalType(entrys, getArgs().getMatCalType());

            for (Row row : rows) {
                // Header fields are filled only for a bill with no id, i.e. a new one; the bill
                // number joins the current milliseconds with items.size(), which already counts
                // this bill.
                if (CadEmptyUtils.isEmpty(item.getLong("id"))) {
                    item.set("org", getArgs().getOrgId());
                    item.set("costaccount", getArgs().getCostAcctId());
                    item.set("period", getArgs().getPeriodId());
                    item.set("costcenter", row.get("costcenterid"));
                    item.set("costobject", row.get("costobjectid"));
                    item.set("currency", getArgs().getCurrencyId());
                    item.set("billno", "NO." + System.currentTimeMillis() + "-" + items.size());
                }
                // bizdate and both statuses are reset on every row, for reused bills too, leaving
                // them in status 'A'.
                item.set("bizdate", TimeUtils.compareToEndDate(args.getEndDate()));

                item.set("billstatus", "A");
                item.set("bizstatus", "A");

                Long subelementid = row.getLong("subelementid");
                // Rows with no sub-element still update the header above but add no entry.
                if (CadEmptyUtils.isEmpty(subelementid)) {
                    continue;
                }

                DynamicObject entry = entrys.addNew();

                entry.set("material", row.get("materialid"));
                entry.set("resource", row.get("resourceid"));
                entry.set("costlevel", row.get("costlevel"));
                entry.set("calcbasis", row.get("calcbasis"));
                entry.set("element", row.get("elementid"));
                entry.set("subelement", subelementid);
                entry.set("material", row.get("materialid"));
                entry.set("matversion", row.get("matversionid"));
                entry.set("auxpty", row.get("auxptyid"));

                BigDecimal pdstartqty = row.getBigDecimal("pdstartqty");
                BigDecimal pdstartamount = row.getBigDecimal("pdstartamount");
                BigDecimal pdcurrqty = row.getBigDecimal("pdcurrqty");
                BigDecimal pdcurramount = row.getBigDecimal("pdcurramount");
                BigDecimal pdcompqty = row.getBigDecimal("pdcompqty");
                BigDecimal pdcompanount = row.getBigDecimal("pdcompanount");
                // Ending balance is opening plus current minus completed; e.g. 10 + 5 − 12 = 3.
                BigDecimal pdendqty = pdstartqty.add(pdcurrqty).subtract(pdcompqty);
                BigDecimal pdendamount = pdstartamount.add(pdcurramount).subtract(pdcompanount);

                //计算公式 pdendqty = pdstartqty+pdcurrqty-pdcompqty

                BigDecimal totalqty = row.getBigDecimal("totalqty").add(pdstartqty).add(pdcurrqty).subtract(pdendqty);
                // Cumulative completion is prior cumulative plus opening plus current minus
                // ending, which equals prior cumulative plus this period's completion; e.g. 100 +
                // 10 + 5 − 3 = 112. The standard totals below add this period's completion the
                // same way.
                BigDecimal totalamount = row.getBigDecimal("totalamount").add(pdstartamount).add(pdcurramount).subtract(pdendamount);
                BigDecimal stdqty = row.getBigDecimal("totalstdqty").add(pdcompqty);
                BigDecimal stdamount = row.getBigDecimal("totalstdamount").add(pdcompanount);

                // With material calc type '3' the ending balance is added too, so the totals cover
                // everything charged: 112 + 3 = 115 in the example, i.e. 100 + 10 + 5.
                if ("3".equals(getArgs().getMatCalType())) {
                    totalamount = totalamount.add(pdendamount);
                    totalqty = totalqty.add(pdendqty);
                }
                entry.set("pdstartqty", pdstartqty);
                // Reads the opening amount from the row again; it is the same value as
                // pdstartamount above.
                entry.set("pdstartamount", row.getBigDecimal("pdstartamount"));
                entry.set("pdcurrqty", pdcurrqty);
                entry.set("pdcurramount", pdcurramount);
                entry.set("pdcompqty", pdcompqty);
                entry.set("pdcompanount", pdcompanount);
                entry.set("pdendqty", pdendqty);
                entry.set("pdendamount", pdendamount);
                entry.set("totalqty", totalqty);
                entry.set("totalamount", totalamount);
                entry.set("stdqty", stdqty);
                entry.set("stdamount", stdamount);

                // costupdatediffamt is written only for difftype '3' lines; other lines leave it
                // unset.
                if ("3".equals(row.getString("difftype"))) {
                    entry.set("costupdatediffamt", row.getBigDecimal("costupdatediffamt"));
                }
                entry.set("caltype", getArgs().getMatCalType());
                entry.set("datatype", row.get("datatype"));
                // difftype '3' is kept; any other line becomes '1' when its sub-element is a
                // material sub-element and '2' otherwise, whatever difftype it was grouped under.
                entry.set("difftype", "3".equals(row.getString("difftype")) ? "3" : matSubElement.contains(subelementid) ? "1" : "2");  //按是否材料子要素区分差异类型
            }
        }
        //分批保存
        CountDownLatch latch = new CountDownLatch(count);
        // The request context and latch are passed to each task; the tasks are started with run()
        // on this thread one after another, so saving is done before this method returns.
        RequestContext rc = RequestContext.get();
        LowTimer timer = new LowTimer();

        LogHelper.writeLog(ResManager.loadKDString("本期完工的计算结果单总条数", "MatFinalCalcProcessor_0", "macc-sca-algox", new Object[0]), items.size());
        // Guava splits items into consecutive sublists of at most 500, e.g. 1201 bills give
        // batches of 500, 500 and 201.
        Lists.partition(items, 500).forEach(list -> {

            LogHelper.writeLog(ResManager.loadKDString("本期完工的计算结果当前批条数", "MatFinalCalcProcessor_1", "macc-sca-algox", new Object[0]), list.size());
            SaveCalcResultTask task = new SaveCalcResultTask(rc, latch, list);
            task.run();
        });

        // Logs the number of cost objects from args, not the number of bills saved.
        LogHelper.writeLog(ResManager.loadKDString("多线程计算结束，总计算集合大小", "MatFinalCalcProcessor_2", "macc-sca-algox", new Object[0]), size);
        LogHelper.writeLog(ResManager.loadKDString("多线程计算结束，计算总耗时", "MatFinalCalcProcessor_3", "macc-sca-algox", new Object[0]), timer.msValue());
    }

    /**
     * Splits a list into consecutive groups of groupSize by ceiling division; e.g. 1201 items with
     * groupSize 500 give num 3 and ranges 0–500, 500–1000 and 1000–1201. The groups are subList
     * views backed by sourceList, an empty list gives an empty result, and a groupSize of 0 throws
     * ArithmeticException.
     */
    public static List<List<DynamicObject>> splitList(List<DynamicObject> sourceList, int groupSize) {

        int length = sourceList.size();

        // 计算可以分成多少组
        int num = (length + groupSize - 1) / groupSize;

        List<List<DynamicObject>> newList = new ArrayList<>(num);

        for (int i = 0; i < num; i++) {

            // 开始位置
            int fromIndex = i * groupSize;
            // 结束位置
            int toIndex = (i + 1) * groupSize < length ? (i + 1) * groupSize : length;
            newList.add(sourceList.subList(fromIndex, toIndex));
        }

        return newList;
    }

    /**
     * Loads every sca_calcresult bill matching the period filter, keyed by cost-object id. No
     * cost-object filter is applied, so bills of cost objects outside this run are loaded but
     * never looked up. Primary keys are loaded in batches of 1000, bills without a cost object are
     * skipped, and when two bills share a cost object the one loaded later replaces the earlier
     * one.
     */
    private Map<Object, DynamicObject> getCalcResultDynamicObject() {

        Map<Object, DynamicObject> resultMap = new HashMap<>(16);

        List<QFilter> filters = new ArrayList<>();

        getArgs().warpQFilter4Period(filters, "org", true);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_calcresult");

        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("sca_calcresult", filters.toArray(new QFilter[0]), null, -1);
        logger.info("计算结果单数据量：" + pks.size());
        Lists.partition(pks, 1000).forEach(list -> {
            DynamicObject[] calcResults = BusinessDataServiceHelper.load(list.toArray(), mainEntityType);
            for (DynamicObject calcResult : calcResults) {
                if (!CadEmptyUtils.isEmpty(calcResult.getLong("costobject.id"))) {
                    resultMap.put(calcResult.getLong("costobject.id"), calcResult);
                }
            }
        });

        return resultMap;
    }

    /**
     * The query key is the runtime class name with the method name appended directly, e.g.
     * kd.macc.sca.algox.wip.MatFinalCalcProcessorgetPrevPeriodData.
     */
    private String getAlgoKey(String methodName) {
        return this.getClass().getName() + methodName;
    }
}
