/*
 * Computes the price-difference rows of cost calculation result sheets and saves them. For each
 * loaded result sheet it rebuilds the price entry from the standard entries of data type 1 and 2,
 * writing a period row (periodtype 1) and a cumulative row (periodtype 2) for each entry. It fills
 * material, manufacturing-fee and cost-update differences from the entry, unabsorbed fee
 * differences spread from cost-center totals by each cost object's share of completed amount, and
 * fee, order and invoice differences (codes K, G, H) from price-difference allocation bills.
 * Cumulative rows then add the previous period's cumulative values, duplicate rows are merged, and
 * the actual cost is summed. The sheets are then saved in batches of 3000 on a single-thread pool.
 */
package kd.macc.sca.algox.wip;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.LogHelper;
import kd.macc.sca.algox.utils.LowTimer;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * doCalculate reads getArgs(), which holds the args built by getUnabsorbFeeArgs only after
 * beforCalculate has replaced them.
 */
public class PriceDiffDispatchCalcProcessor extends AbstractCalcProcessor {

    /**
     * Static, so every instance shares one pool with a single worker thread, and the save batches
     * it receives run one after another.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("PriceDiffDispatchCalcProcessor", 1);
    
    /**
     * Fields for the rate query; the aliases drop the entryentity prefix so the grouped sums can
     * name pdcompqty and pdcompanount directly.
     */
    private String SELECTFIELDS_CALCRESULT = "id,org,costaccount,currency,costobject,costcenter,period,"
            + "entryentity.element element,entryentity.subelement subelement,entryentity.material material,"
            + "entryentity.auxpty auxpty,entryentity.matversion matversion,entryentity.datatype datatype,"
            + "entryentity.difftype difftype,entryentity.caltype caltype,entryentity.stdqty stdqty,"
            + "entryentity.stdamount stdamount,entryentity.totalqty totalqty,entryentity.totalamount totalamount,"
            + "entryentity.pdstartqty pdstartqty,entryentity.pdstartamount pdstartamount,"
            + "entryentity.pdcurrqty pdcurrqty,entryentity.pdcurramount pdcurramount,"
            + "entryentity.pdcompqty pdcompqty,entryentity.pdcompanount pdcompanount,"
            + "entryentity.pdendqty pdendqty,entryentity.pdendamount pdendamount,"
            + "entryentity.diff diff,"
            + "entryentity.costupdatediffamt costupdatediffamt";
    
    /**
     * Key field lists passed to unionField2Key; each list extends the previous one by appending
     * fields, and the rate and unabsorbed-fee code matches longer keys to shorter ones with
     * startsWith.
     */
    private String costcenterMatch = "org,costaccount,currency,period,costcenter"; 
    private String costObjectMatch = costcenterMatch + ",costobject";
    private String matEleMatch = "material,auxpty,matversion,element,subelement";
    /**
     * Key for price allocation lookups; doCalculate rebuilds the same key as centerObjectKey plus
     * the matEleMatch key of a standard entry.
     */
    private String costObjectMatEleMatch = costObjectMatch + "," + matEleMatch;
    
    public PriceDiffDispatchCalcProcessor(AbstractCalcFunction function, CalcDataArgs args) {
        super(function, args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        // The new args carry only org, cost account and period, plus cost center and cost object
        // lists taken from audited bills booked within the period.
        this.setArgs(getUnabsorbFeeArgs(super.getArgs()));
    }
    
    @Override
    protected CalcResult doCalculate() {
        
        CalcDataArgs args = getArgs();
        List<QFilter> filters = new ArrayList<>();
        // org
        args.warpQFilter4Period(filters, "org", true);
        // costObjects
        if (args.getIncludSettledObject()) {
            // With settled objects included, a sheet matches if its cost object is in the list or,
            // independently of the list, has bizstatus B.
            filters.add(new QFilter("costobject", "in", args.getCostObjects()).or(new QFilter("costobject.bizstatus", "=", "B")));
        } else {
            args.wrapQFilter4CostObjects(filters, "costobject");
        }
        
        logger.info("开始获取未吸收费用差异比例");
        // This call also appends a calc-type 5 condition to filters; the condition stays in the
        // list, so the result sheets loaded below are selected with it too.
        Map<String, BigDecimal> unabsorbFeeRateMap = getAllObjectUnabsorbFeeRate(filters);
        
        logger.info("开始获取成本中心未吸收的费用差异");
        // Keys are the cost-center fields plus element and subelement; values are summed
        // difference-type 4 amounts.
        Map<String, BigDecimal> unabsorbFeeMap = getAllCostCenterUnabsorbFeeDiff(args);
        
        logger.info("开始获取价差分配单中的 K,G,H: 费用价差,订单价差,发票价差");
        // Nested map from the cost object, material and element key to createtype code to summed
        // amount.
        Map<String, Map<String, BigDecimal>> priceAllocMap = getPriceAllocData(args);
        
        logger.info("开始获取完工，累计差异比例");
        // Fields copied unchanged from each standard entry into both new price rows under a
        // p-prefixed name, e.g. stdamount into pstdamount.
        String sameValFields = "datatype,element,subelement,material,auxpty,matversion,"
                + "pdstartqty,pdstartamount,pdcurrqty,pdcurramount,"
                + "pdcompqty,pdcompanount,pdendqty,pdendamount,"
                + "stdqty,stdamount,totalqty,totalamount";

        // 保存目标数据
        DynamicObject[] saveObjects = getAllSaveObjects(filters.toArray(new QFilter[0]));

        logger.info("开始未吸收费用调差后的具体对象分配值");
        // Needs the loaded sheets, because the per-object shares are computed from the datatype 2
        // entries of these sheets and rounded to each sheet's currency precision.
        Map<String, BigDecimal> objUnabsorbFeeMap = modifyUnabsorbFeeDiffDetail(saveObjects, unabsorbFeeMap,
                unabsorbFeeRateMap);

        // Loaded once before the loop and looked up by cost object id for each sheet.
        Map<Object, List<DynamicObject>> lastPeriodCalcs = getLastPeriodCalcs(args);
        
        for (DynamicObject mainObject : saveObjects) {
            DynamicObjectCollection stdEntrys = mainObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection priceEntrys = mainObject.getDynamicObjectCollection("priceentry");
            // 清除价差entry
            priceEntrys.clear();

            // centerKey matches the keys of unabsorbFeeMap; centerObjectKey is the prefix of the
            // price allocation keys.
            String centerKey = unionField2Key(costcenterMatch, mainObject);
            String centerObjectKey = unionField2Key(costObjectMatch, mainObject);

            for (DynamicObject stdEntry : stdEntrys) {
                // 只处理数据类型为1、2的行
                if (!Arrays.asList("1", "2").contains(stdEntry.getString("datatype"))) {
                    continue;
                }
                // Each qualifying entry yields a pair: periodtype 1 keeps this period's values,
                // and periodtype 2 starts from the same values and later receives the previous
                // period's cumulative amounts.
                DynamicObject priceEntry = priceEntrys.addNew();
                DynamicObject sumPriceEntry = priceEntrys.addNew();
                priceEntry.set("periodtype", 1);
                sumPriceEntry.set("periodtype", 2);

                // 设置相同值字段
                for (String sameValField : sameValFields.split(",")) {
                    priceEntry.set("p" + sameValField, stdEntry.get(sameValField));
                    sumPriceEntry.set("p" + sameValField, stdEntry.get(sameValField));
                }

                // 按照差异类型设置材料差异，制造费用差异，成本更新差异值
                if ("1".equals(stdEntry.getString("difftype"))) {
                    // Difference type 1 fills matdiff, type 2 fills mfgfeediff and type 3 fills
                    // costupdatediff from costupdatediffamt; any other type sets none of the
                    // three.
                    priceEntry.set("matdiff", stdEntry.get("diff"));
                    sumPriceEntry.set("matdiff", stdEntry.get("diff"));
                }
                if ("2".equals(stdEntry.getString("difftype"))) {
                    priceEntry.set("mfgfeediff", stdEntry.get("diff"));
                    sumPriceEntry.set("mfgfeediff", stdEntry.get("diff"));
                }
                if ("3".equals(stdEntry.getString("difftype"))) {
                    priceEntry.set("costupdatediff", stdEntry.get("costupdatediffamt"));
                    sumPriceEntry.set("costupdatediff", stdEntry.get("costupdatediffamt"));
                }
                // Built like the keys of modifyUnabsorbFeeDiffDetail; that map only holds datatype
                // 2 entries, but this lookup ignores data type, so a datatype 1 entry with the
                // same element gets the same amount.
                String centerObjRateKey = centerKey + unionField2Key("costobject", mainObject)
                        + unionField2Key("element,subelement", stdEntry);

                BigDecimal unabsorbfeediff = objUnabsorbFeeMap.get(centerObjRateKey);
                if (!CadEmptyUtils.isEmpty(unabsorbfeediff)) {
                    priceEntry.set("unabsorbfeediff", unabsorbfeediff);
                    sumPriceEntry.set("unabsorbfeediff", unabsorbfeediff);
                }

                // 设置费用价差,订单价差,发票价差
                String objMatEleKey = centerObjectKey + unionField2Key(matEleMatch, stdEntry);
                // A missing key leaves the three fields unset; a present map that lacks one of K,
                // G or H sets that field to null.
                Map<String, BigDecimal> diffValMap = priceAllocMap.get(objMatEleKey);
                if (!CadEmptyUtils.isEmpty(diffValMap)) {
                    priceEntry.set("feediff", diffValMap.get("K"));
                    priceEntry.set("orderdiff", diffValMap.get("G"));
                    priceEntry.set("receiptdiff", diffValMap.get("H"));
                    sumPriceEntry.set("feediff", diffValMap.get("K"));
                    sumPriceEntry.set("orderdiff", diffValMap.get("G"));
                    sumPriceEntry.set("receiptdiff", diffValMap.get("H"));
                }
            }
            
            logger.info("开始核算对象没有但是，未吸收有，需要新增");
            // Runs after the entry loop so it can see which elements already have price rows;
            // cost-center elements with unabsorbed fee but no row on this sheet get four new rows.
            addOtherUnabsorbEleFee(mainObject, centerKey, priceEntrys, unabsorbFeeMap, unabsorbFeeRateMap);
            
            logger.info("累计期间 费用价差,订单价差,发票价差,未吸收费用价差");
            // Must follow the rows added above so their cumulative rows also receive the previous
            // period's values.
            setSumCompPriceEntryInfo(args, mainObject.getDynamicObject("costobject").getPkValue(), priceEntrys, lastPeriodCalcs);
            
            logger.info("合并相同的子要素（费用价差,订单价差,发票价差，未吸收差异等不合并，其他项皆合并）");
            // Merging runs before calcFactCost so the actual cost is summed once over the combined
            // amounts.
            mergeSameEle(priceEntrys);
            
            logger.info("开始实际成本 为前面七种差异相加");
            calcFactCost(priceEntrys);

        }

        logger.info("价差保存");
        // 使用多线程保存
        int size = saveObjects.length;
        int perSize = 3000;
        // Ceiling of size / perSize, equal to the number of lists Lists.partition returns: 7000
        // sheets give 3 batches of 3000, 3000 and 1000, and no sheets give 0, so await returns at
        // once.
        int count = size % perSize == 0 ? size / perSize : (size / perSize) + 1;
        CountDownLatch latch = new CountDownLatch(count);
        // Captured on the calling thread and handed to every task, because the tasks run on the
        // pool's thread.
        RequestContext rc = RequestContext.get();
        LowTimer timer = new LowTimer();
        LogHelper.writeLog(ResManager.loadKDString("价差的计算结果单总条数",
                "PriceDiffDispatchCalcProcessor_0", "macc-sca-algox"), size);
        // 划做多批
        List<DynamicObject> items = Arrays.asList(saveObjects);
        List<List<DynamicObject>> partitions = Lists.partition(items, perSize);
        partitions.forEach(list -> {
            LogHelper.writeLog(ResManager.loadKDString("价差的计算结果当前批条数",
                    "PriceDiffDispatchCalcProcessor_1", "macc-sca-algox"), list.size());
            // Every task gets the shared latch; await below returns only after the count has been
            // decremented once per batch.
            SaveCalcResultTask task = new SaveCalcResultTask(rc, latch, list);
            threadPool.execute(task);
        });
        
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown as a business exception carrying only the
            // message.
            throw new KDBizException(e.getMessage());
        }
        LogHelper.writeLog(ResManager.loadKDString("多线程计算结束，总计算集合大小",
                "PriceDiffDispatchCalcProcessor_2", "macc-sca-algox"), size);
        LogHelper.writeLog(ResManager.loadKDString("多线程计算结束，计算总耗时",
                "PriceDiffDispatchCalcProcessor_3", "macc-sca-algox"), timer.msValue());

        // An empty CalcResult is returned; the computed rows are only handed to the save tasks.
        return new CalcResult();
    }

    /**
     * 获取上一期间累计数据
     */
    private Map<Object, List<DynamicObject>> getLastPeriodCalcs(CalcDataArgs args) {

        // Previous-period cumulative price rows, grouped by the cost object id read with getLong.
        Map<Object, List<DynamicObject>> lastPeriodCalcs = new HashMap<>(16);
        List<QFilter> filter = new ArrayList<>();
        //核算对象
        filter.add(new QFilter("costobject", "in", args.getCostObjects()));
        //累计
        filter.add(new QFilter("priceentry.periodtype", "=", "2"));
        // 上一期间
        filter.add(new QFilter("period", "=",
                PeriodHelper.getPrePeriodId(args.getPeriodId())));
        // Price entry fields are aliased to unprefixed names so matEleMatch keys can be built from
        // these rows; only pdatatype keeps its prefix.
        String selectFileds = "org,costaccount,currency,costobject,costcenter,period," +
                "priceentry.pelement element,priceentry.psubelement subelement," +
                "priceentry.pmaterial material,priceentry.pauxpty auxpty,priceentry.pmatversion matversion," +
                "priceentry.unabsorbfeediff unabsorbfeediff,priceentry.feediff feediff,priceentry.orderdiff orderdiff,priceentry.receiptdiff receiptdiff,priceentry.pdatatype pdatatype";
        // The algo key is named after setSumCompPriceEntryInfo, the method that consumes these
        // rows.
        DynamicObjectCollection lastPeriodCalc = QueryServiceHelper.query(getAlgoKey("setSumCompPriceEntryInfo"), "sca_calcresult", selectFileds, 
                    filter.toArray(new QFilter[0]), null);
        for ( DynamicObject lastPeriodCal : lastPeriodCalc) {
            lastPeriodCalcs.computeIfAbsent(lastPeriodCal.getLong("costobject"), s -> new ArrayList<>()).add(lastPeriodCal);
        }
        return lastPeriodCalcs;
    }

    /**
     * 实际成本 为前面七种差异相加
     */
    private void calcFactCost(DynamicObjectCollection priceEntrys) {
        String sevenDiff = "matdiff,mfgfeediff,costupdatediff,unabsorbfeediff,feediff,orderdiff,receiptdiff";
        for (DynamicObject priceEntry : priceEntrys) {
            String periodType = priceEntry.getString("periodtype");
            // Starts from the factcost the row already holds, then adds the base and all seven
            // differences: with ppdcompanount 100, matdiff 5, feediff -2 and the rest 0, a period
            // row starting at 0 ends at 103.
            BigDecimal factCost = priceEntry.getBigDecimal("factcost");
            // Period rows use the completed amount ppdcompanount as base, cumulative rows the
            // standard amount pstdamount.
            if ("1".equals(periodType)) {
                factCost = factCost.add(priceEntry.getBigDecimal("ppdcompanount"));
            } else {
                factCost = factCost.add(priceEntry.getBigDecimal("pstdamount"));
            }
            for (String diffField : sevenDiff.split(",")) {
                factCost = factCost.add(priceEntry.getBigDecimal(diffField));
            }
            priceEntry.set("factcost", factCost);
        }
    }

    /**
     * 累计期间 费用价差,订单价差,发票价差,未吸收费用价差（继承上期）
     */
    private void setSumCompPriceEntryInfo(CalcDataArgs args, Object objId, DynamicObjectCollection priceEntrys,
            Map<Object, List<DynamicObject>> lastPeriodCals) {
        // A cost object with no cumulative rows last period gets an empty list, so its rows are
        // left unchanged.
        List<DynamicObject> lastPeriodCalcs = lastPeriodCals.containsKey(objId) ? lastPeriodCals.get(objId) : new ArrayList<>(10);
        List<String> copyFields = Arrays.asList("unabsorbfeediff","feediff","orderdiff","receiptdiff");
        String priceMatEleMatch = "pmaterial,pauxpty,pmatversion,pelement,psubelement";
        for (DynamicObject priceEntry : priceEntrys) {
            //累计行继承上期数据
            if (!"1".equals(priceEntry.getString("periodtype"))) {
                // A last-period row must match on data type and on material, aux property,
                // version, element and subelement; every matching row is added, so two matches
                // both contribute.
                String currMatEleKey = unionField2Key(priceMatEleMatch , priceEntry);
                for (DynamicObject row : lastPeriodCalcs) {
                    if (!priceEntry.getString("pdatatype").equals(row.getString("pdatatype"))) {
                        continue;
                    }
                    String lastMatEleKey =  unionField2Key(matEleMatch, row);
                    if (lastMatEleKey.equals(currMatEleKey)) {
                        // E.g. a cumulative feediff of 10 with last period's 4 becomes 14.
                        addLastPeriodData(copyFields, priceEntry, row);
                    }
                }
            }
        }
        //不存在的子要素
        List<DynamicObject>  newEntrys = new ArrayList<>(10);
        // Second pass: last-period rows whose material and element key matches no cumulative row,
        // whatever its data type, are carried forward as new rows.
        for (DynamicObject row : lastPeriodCalcs) {
            String lastMatEleKey =  unionField2Key(matEleMatch, row);
            boolean isNew = true;
            for (DynamicObject priceEntry : priceEntrys) {
                //期间
                if ("1".equals(priceEntry.getString("periodtype"))) {
                    continue;
                }
                String currMatEleKey =  unionField2Key(priceMatEleMatch, priceEntry);
                if (lastMatEleKey.equals(currMatEleKey)) {
                    isNew = false;
                }
            }
            if (isNew) {
                newEntrys.add(row);
            }
        }
        for (DynamicObject row : newEntrys) {
            DynamicObject priceEntry = priceEntrys.addNew();
            priceEntry.set("periodtype", 2);
            // Rows carried over only from last period keep their data type, material and element,
            // and only the four copied difference fields.
            priceEntry.set("pdatatype", row.get("pdatatype"));
            for (String field : matEleMatch.split(",")) {
                priceEntry.set("p" + field, row.get(field));
            }
            // Copies rather than adds, since these rows have no current-period value.
            batchFillField(copyFields, priceEntry, row);
        }
    }

    /**
     * 填充信息
     */
    private void batchFillField(List<String> copyFields, DynamicObject entry, DynamicObject row) {
        // Overwrites each listed field with the row's value.
        for (String copyFiled : copyFields) {
            entry.set(copyFiled, row.get(copyFiled));
        }
    }

    /**
     * 累计上期间数据
     */
    private void addLastPeriodData(List<String> copyFields, DynamicObject entry, DynamicObject row) {
        for (String copyFiled : copyFields) {
            // Sums the previous and current value of each listed field into the current row.
            entry.set(copyFiled, row.getBigDecimal(copyFiled).add(entry.getBigDecimal(copyFiled)));
        }
    }

    /**
     * Loads complete sheets, with their entries, for the ids matching the filters, so the price
     * entry can be rebuilt and saved.
     */
    private DynamicObject[] getAllSaveObjects(QFilter[] filters) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("sca_calcresult", filters, null, -1);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
        return BusinessDataServiceHelper.load(ids.toArray(), type);
    }
    
    /**
     * 获取所有成本中心未吸收的费用差异
     */
    private Map<String, BigDecimal> getAllCostCenterUnabsorbFeeDiff(CalcDataArgs args) {
        
        List<QFilter> filters = new ArrayList<>();
        // org
        args.warpQFilter4Period(filters, "org", true);
        // 差异类型
        filters.add(new QFilter("difftype", "=", "4"));
        String selectFields = "org,costaccount,currency,costcenter,period,entryentity.element element,"
                + "entryentity.subelement subelement,entryentity.amount amount";
        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getAllCostCenterUnabsorbFeeDiff"), "sca_unabsorbdiff", selectFields,
                filters.toArray(new QFilter[0]), null);
        String groupByFields = "org,costaccount,currency,period,costcenter,element,subelement";
        // Sums the amounts of all bills sharing the same cost center and element.
        dataSet = dataSet.groupBy(groupByFields.split(",")).sum("amount").finish();
        Map<String, BigDecimal> amountMap = new HashMap<>();
        String key;
        for (Row row : dataSet) {
            key = unionField2Key(groupByFields, row);
            // Grouping leaves one row per key, so each sum is stored once.
            amountMap.computeIfAbsent(key, s -> row.getBigDecimal("amount"));
        }
        return amountMap;
    }
    
    /**
     * 获取核算对象未吸收费用差异比例
     * @param filters 计算结果单的查询条件
     * @return
     */
    private Map<String, BigDecimal> getAllObjectUnabsorbFeeRate(List<QFilter> filters) {

        // Added to the caller's list itself, not to a copy.
        filters.add(new QFilter("entryentity.caltype", "=", Character.valueOf('5')));
        

        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getAllObjectUnabsorbFeeRate"), "sca_calcresult", SELECTFIELDS_CALCRESULT,
                filters.toArray(new QFilter[0]), null);
        String groupByFields = "org,costaccount,currency,period,costcenter,costobject";
        //sum(完工金额)， sum（完工数量）
        dataSet = dataSet.groupBy(groupByFields.split(",")).sum("pdcompqty").sum("pdcompanount").finish();
        
        // 按照 org,costaccount,currency,period,costcenter 分组
        Map<String, BigDecimal> costcenterTotalValMap = new HashMap<>();
        // 按照 org,costaccount,currency,period,costcenter,costobject 分组
        Map<String, BigDecimal> costobjectDispatchMap = new HashMap<>();
        String key;
        for (Row row : dataSet) {
            BigDecimal pdcompAmount = row.getBigDecimal("pdcompanount");
            key = unionField2Key(costcenterMatch, row);
            //计算成本中心总的完工
            BigDecimal denomVal = costcenterTotalValMap.computeIfAbsent(key, s -> BigDecimal.ZERO);
            denomVal = denomVal.add(pdcompAmount);
            costcenterTotalValMap.put(key, denomVal);
            
            key = unionField2Key(costObjectMatch, row);
            // Grouping already makes each cost object key unique, so this records its completed
            // amount once.
            costobjectDispatchMap.computeIfAbsent(key, s -> pdcompAmount);
        }
        
        // 用分母去除算分配率
        for (Map.Entry<String, BigDecimal> entry : costcenterTotalValMap.entrySet()) {
            BigDecimal denomVal = entry.getValue();
            for (Map.Entry<String, BigDecimal> entrySet : costobjectDispatchMap.entrySet()) {
                // Each cost object amount is divided by the total of the cost center its key
                // starts with, to 10 places: 100 and 200 under a total of 300 give 0.3333333333
                // and 0.6666666667. An empty total leaves the raw amount in place.
                if (entrySet.getKey().startsWith(entry.getKey()) && !CadEmptyUtils.isEmpty(denomVal)) {
                    BigDecimal val = entrySet.getValue();
                    costobjectDispatchMap.put(entrySet.getKey(), val.divide(denomVal, 10, RoundingMode.HALF_UP));
                }
            }
        }
        return costobjectDispatchMap;
    }
    
    /**
     * 获取价差分配单中的 K,G,H: 费用价差,订单价差,发票价差
     */
    private Map<String, Map<String, BigDecimal>> getPriceAllocData(CalcDataArgs args) {
        
        String groupByFields = "org,costaccount,currency,period,costcenter,costobject,"
                + "material,auxpty,matversion";
        String selectFields = groupByFields + ",createtype,"
                + "entryentity.element element,entryentity.subelement subelement,entryentity.amount amount";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Period(filters, "org", true);
        args.wrapQFilter4CostObjects(filters, "costobject");
        
        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getPriceAllocData"), "sca_pricediffalloc", selectFields,
                filters.toArray(new QFilter[0]), null);
        // createtype, element and subelement join the grouping so each row is one creation type's
        // sum for one element.
        groupByFields = groupByFields + ",createtype,element,subelement";
        dataSet = dataSet.groupBy(groupByFields.split(",")).sum("amount").finish();
        
        Map<String, Map<String, BigDecimal>> map = new HashMap<>();
        String key;
        for (Row row : dataSet) {
            key = unionField2Key(costObjectMatEleMatch, row);
            Map<String, BigDecimal> diffValMap = map.computeIfAbsent(key, s -> new HashMap<>());
            String createType = row.getString("createtype");
            BigDecimal diffVal = diffValMap.computeIfAbsent(createType, s -> BigDecimal.ZERO);
            // Each key and creation type pair comes from one grouped row, so this add only sums
            // when two rows share both.
            diffValMap.put(createType, diffVal.add(row.getBigDecimal("amount")));
        }
        return map;
    }
    
    /**
     * 添加其它未吸收差异
     */
    private void addOtherUnabsorbEleFee(DynamicObject mainObject, String centerKey, DynamicObjectCollection priceEntrys,
            Map<String, BigDecimal> allUnabsorbDiffFeeMap, Map<String, BigDecimal> rateMap) {
        
        // The label lets a match in the inner loop skip straight to the next fee.
        feeLoop:
        for (Map.Entry<String, BigDecimal> entry : allUnabsorbDiffFeeMap.entrySet()) {
            // Only fees of this sheet's cost center are considered.
            if (!entry.getKey().startsWith(centerKey)) {
                continue;
            }
            for (DynamicObject priceEntry : priceEntrys) {
                // 已存在该要素的价差行则跳过
                if (entry.getKey().equals(centerKey + unionField2Key("pelement,psubelement", priceEntry))) {
                    continue feeLoop;
                }
            }
            
            // Four rows per missing element: period and cumulative, each for data types 1 and 2.
            DynamicObject priceCountEntry = priceEntrys.addNew();
            DynamicObject priceSubEntry = priceEntrys.addNew();
            DynamicObject sumPriceCountEntry = priceEntrys.addNew();
            DynamicObject sumPriceSubEntry = priceEntrys.addNew();
            
            String centerObjRateKey = centerKey + unionField2Key("costobject", mainObject);
            // The amount is the full cost-center fee times this object's rate, unrounded, unlike
            // the rounded shares of modifyUnabsorbFeeDiffDetail.
            setUnabsorbEntry(entry.getKey(), "1", "1", priceCountEntry, centerObjRateKey, entry.getValue(), rateMap);
            setUnabsorbEntry(entry.getKey(), "1", "2", priceSubEntry, centerObjRateKey, entry.getValue(), rateMap);
            setUnabsorbEntry(entry.getKey(), "2", "1", sumPriceCountEntry, centerObjRateKey, entry.getValue(), rateMap);
            setUnabsorbEntry(entry.getKey(), "2", "2", sumPriceSubEntry, centerObjRateKey, entry.getValue(), rateMap);
        }
    }

    /**
     * Positions 5 and 6 of the #-split key give element and subelement; unabsorbfeediff is set
     * only when the fee is non-empty.
     */
    private void setUnabsorbEntry(String key, String periodType, String dataType, DynamicObject priceEntry, String centerObjRateKey, BigDecimal eleUnabsorbFee,
            Map<String, BigDecimal> rateMap) {
        // org,costaccount,currency,period,costcenter,element,subelement
        String[] vals = key.split("#");
        priceEntry.set("pelement", vals[5]);
        priceEntry.set("psubelement", vals[6]);
        priceEntry.set("periodtype", periodType);
        priceEntry.set("pdatatype", dataType);

        if (!CadEmptyUtils.isEmpty(eleUnabsorbFee)) {
            BigDecimal rate = rateMap.get(centerObjRateKey);
            priceEntry.set("unabsorbfeediff", eleUnabsorbFee.multiply(rate));
        }
    }
    
    

    /**
     * 迭代 中心-要素，计算真正的 分摊给各核算对象的数值
     */
    private Map<String, BigDecimal> modifyUnabsorbFeeDiffDetail(DynamicObject[] items, Map<String, BigDecimal> feeMap,
            Map<String, BigDecimal> rateMap) {
        
        //求核算对象的分摊的费用
        Map<String, BigDecimal> objFeeMap = new HashMap<>();
        //用来存放费用和
        Map<String, BigDecimal> diffFeeMap = new HashMap<>();
        // Per cost-center element: the share with the largest absolute value seen so far, stored
        // under diff, centerEleKey and obj (its object key).
        Map<String, Map<String, Object>> maxDiffFeeMap = new HashMap<>();
        
        String centerKey, centerObjectKey, centerEleKey, objEleKey;
        DynamicObjectCollection stdEntrys;
        for (DynamicObject item : items) {
            centerKey = unionField2Key(costcenterMatch, item);
            centerObjectKey = unionField2Key(costObjectMatch, item);
            stdEntrys = item.getDynamicObjectCollection("entryentity");
            // Currency amount precision used to round each share.
            int amtp = item.getDynamicObject("currency").getInt("amtprecision");
            // 如果尚未获取到币别精度 amtprecision，给个默认值 2
            amtp = amtp == 0 ? 2 : amtp;
            
            for (DynamicObject stdEntry : stdEntrys) {
                // Only datatype 2 entries take part in the allocation.
                if (!"2".equals(stdEntry.getString("datatype"))) {
                    continue;
                }
                
                centerEleKey = centerKey + unionField2Key("element,subelement", stdEntry);
                BigDecimal eleUnabsorbFee = feeMap.get(centerEleKey);
                if (!CadEmptyUtils.isEmpty(eleUnabsorbFee)) {
                    objEleKey = centerKey + unionField2Key("costobject", item) + unionField2Key("element,subelement", stdEntry);
                    //如果有子要素的记录了
                    if (objFeeMap.containsKey(objEleKey)) {
                        // Repeats of the same element on one object are skipped, so each object
                        // element is allocated once.
                        continue;
                    }
                    
                    // Share is the cost-center fee times the object rate, rounded half-up to amtp
                    // places: 100 × 0.3333333333 at 2 places gives 33.33.
                    BigDecimal fee = eleUnabsorbFee.multiply(rateMap.get(centerObjectKey)).setScale(amtp, RoundingMode.HALF_UP);
                    //计算核算对象要素下对应的费用
                    objFeeMap.put(objEleKey, fee);
                    //核算对象要素下，未分配的费用
                    BigDecimal diff = diffFeeMap.computeIfAbsent(centerEleKey, s -> eleUnabsorbFee);
                    // Remaining unallocated fee starts at the full fee and drops by each share;
                    // three shares of 33.33 from 100 leave 0.01.
                    diffFeeMap.put(centerEleKey, diff.subtract(fee));
                    
                    Map<String, Object> maxObjFeeMap = maxDiffFeeMap.computeIfAbsent(centerEleKey, s -> new HashMap<>());
                    BigDecimal maxFee = Optional.ofNullable((BigDecimal) maxObjFeeMap.get("diff")).orElse(BigDecimal.ZERO);
                    //如果最大费用 小于分摊的费用, 把把中心要素key 和 核算对象要素key放到Map中
                    if (!maxObjFeeMap.containsKey("diff") || maxFee.abs().compareTo(fee.abs()) < 0) {
                        // A tie keeps the first share, since the comparison is strict.
                        maxObjFeeMap.put("diff", fee);
                        maxObjFeeMap.put("centerEleKey", centerEleKey);
                        maxObjFeeMap.put("obj", objEleKey);
                    }
                }
            }
        }

        for (Map.Entry<String, BigDecimal> entry : objFeeMap.entrySet()) {
            // Dropping position 5, the cost object, turns an object element key back into its
            // cost-center element key.
            centerEleKey = unionFieldRemovedBy(entry.getKey(), new int[] { 5 });
            //中心要素key下未分配的费用
            BigDecimal diff = diffFeeMap.get(centerEleKey);
            // A zero remainder means the rounded shares already add up to the fee.
            if (diff.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            //如果还有剩余的，给最大的SKU要素加上
            Map<String, Object> maxObjFeeMap = maxDiffFeeMap.get(centerEleKey);
            // Only the largest share takes the remainder, so the shares total the fee exactly:
            // 33.33, 33.33, 33.33 with 0.01 left gives 33.34 to the first-seen largest.
            if (entry.getKey().equals(maxObjFeeMap.get("obj")) && maxObjFeeMap.get("centerEleKey") != null) {
                BigDecimal objFee = objFeeMap.get(entry.getKey());
                objFeeMap.put(entry.getKey(), objFee.add(diffFeeMap.get(maxObjFeeMap.get("centerEleKey"))));
            }
        }
        return objFeeMap;
    }
    
    
    
    /**
     * Class name and method name are joined with no separator.
     */
    private String getAlgoKey(String methodName) {
        return this.getClass().getName() + methodName;
    }
    
    /**
     * 独立查询成本中心数据，后续未吸收费用分配使用
     */
    private CalcDataArgs getUnabsorbFeeArgs(CalcDataArgs args) {
        CalcDataArgs unabsorbFeeAgrs = new CalcDataArgs();
        // This query uses a fixed algo key string rather than getAlgoKey.
        String algokey = "kd.macc.sca.algox.utils.PriceDiffHelper.getMatAllocResult";
        //核算组织
        unabsorbFeeAgrs.setOrgId(args.getOrgId());
        //成本账户
        unabsorbFeeAgrs.setCostAcctId(args.getCostAcctId());
        // 期间,单据的期间
        unabsorbFeeAgrs.setPeriodId(args.getPeriodId());
        List<QFilter> filters = new ArrayList<>();
        
        unabsorbFeeAgrs.warpQFilter4OrgNoAcct(filters, "org");
        //已审核
        filters.add(new QFilter("billstatus", "=", "C"));

        // The period record supplies the date range for the bill query.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(args.getPeriodId(),"bd_period");
        QFilter bizDateFilter = null;
        if (CadEmptyUtils.isEmpty(period)) {
            // When the period cannot be loaded, 1 != 1 matches no bill, so both lists stay empty.
            bizDateFilter = new QFilter("1", "!=", "1");
        } else {
           
            // Bills count when their bookdate falls between the period's begin and end dates, both
            // inclusive.
            bizDateFilter = new QFilter("bookdate", "<=", period.getDate("enddate"));
            bizDateFilter.and(new QFilter("bookdate", ">=", period.getDate("begindate")));
        }
        filters.add(bizDateFilter);

        String selectFields = "costcenter.masterid costcenterid,entryentity.costobject.id costobjectid";
        DataSet factnedoutputData = QueryServiceHelper.queryDataSet(algokey, "cad_factnedoutputbill", selectFields, filters.toArray(new QFilter[0]), null);
        List<Long> costCenerIds = new ArrayList<>(16);
        Set<Object> costObjectIds = new HashSet<>(16);
        unabsorbFeeAgrs.setCostCenterIds(costCenerIds);
        unabsorbFeeAgrs.setCostObjects(costObjectIds);
        if (factnedoutputData != null && !factnedoutputData.isEmpty()) {
            for (Row row : factnedoutputData) {
            
                // The list is kept distinct by a contains check; cost object ids go into a set as
                // strings.
                if (!costCenerIds.contains(row.getLong("costcenterid"))) {
                    costCenerIds.add(row.getLong("costcenterid"));
                }
                costObjectIds.add(row.getString("costobjectid"));
            }
        } 
        return unabsorbFeeAgrs;
    }
    

    
    
    
    /**
     * 合并相同的子要素（费用价差,订单价差,发票价差，未吸收差异等不合并，其他项皆合并）
     */
    private void mergeSameEle(DynamicObjectCollection priceEntrys) {
        Map<String, List<Integer>> repeatMap = new HashMap<>();
        // Rows are duplicates when period type, data type, element, subelement, material, aux
        // property and version all match.
        String uninMatch = "periodtype,pdatatype,pelement,psubelement,pmaterial,pauxpty,pmatversion";
        String key = null;
        int index  = 0;
        for (DynamicObject priceEntry : priceEntrys) {
            key = unionField2Key(uninMatch, priceEntry);
            // Positions are recorded before any change, and rows are only removed at the end, so
            // the indexes stay valid while merging.
            repeatMap.computeIfAbsent(key, s -> new ArrayList<>()).add(index);
            index ++;
        }
        List<DynamicObject> removeList = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> repeatEntry : repeatMap.entrySet()) {
            List<Integer> repeatList = repeatEntry.getValue();
            if (repeatList.size() <= 1) {
                continue;
            }
            // The first row of each group is kept; the others are returned for removal.
            removeList.addAll(doMergeSameEle(repeatList, priceEntrys));
        }
        priceEntrys.removeAll(removeList);
    }
    
    
    private List<DynamicObject> doMergeSameEle(List<Integer> repeatList, DynamicObjectCollection priceEntrys) {
        DynamicObject priceEntry = null;
        List<DynamicObject> mergeList = new ArrayList<>(repeatList.size() - 1);
        // The row at the first recorded position receives the sums; the rest are collected to be
        // removed.
        for (int  i = 0; i < repeatList.size(); i ++) {
            if (i == 0) {
                priceEntry = (DynamicObject)priceEntrys.get(repeatList.get(i));
            } else {
                mergeList.add((DynamicObject)priceEntrys.get(repeatList.get(i)));
            }
        }
        // Only quantities, amounts and the three entry-based differences are summed; the removed
        // rows' feediff, orderdiff, receiptdiff and unabsorbfeediff are dropped rather than added.
        String mergeFields = "ppdstartqty,ppdstartamount,ppdcurrqty,ppdcurramount,"
                + "ppdcompqty,ppdcompanount,ppdendqty,ppdendamount,"
                + "pstdqty,pstdamount,ptotalqty,ptotalamount,"
                + "matdiff,mfgfeediff,costupdatediff";
        Map<String, BigDecimal> map = new HashMap<>();
        for (DynamicObject mergePriceEntry : mergeList) {
            //合并
            for (String mergeField : mergeFields.split(",")) {
                BigDecimal val = mergePriceEntry.getBigDecimal(mergeField);
                // Empty values are skipped, so a field that is empty on every duplicate leaves the
                // kept row unchanged.
                if (!CadEmptyUtils.isEmpty(val)) {
                    BigDecimal totalVal = map.computeIfAbsent(mergeField, s -> BigDecimal.ZERO);
                    map.put(mergeField, totalVal.add(val));
                }
            }
        }
        
        if (priceEntry != null) {
            for (Map.Entry<String, BigDecimal> item : map.entrySet()) {
                String field = item.getKey();
                // E.g. a kept matdiff of 5 with duplicates holding 3 and 2 becomes 10.
                priceEntry.set(field, priceEntry.getBigDecimal(field).add(item.getValue()));
            }
        }
        return mergeList;
        
    }
}
