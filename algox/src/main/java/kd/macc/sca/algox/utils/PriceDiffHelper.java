/*
 * Gathers the data for spreading purchase price differences over cost objects in one period: open
 * difference bills, inventory balances, material allocation quantities, and the outgoing rate that
 * links them. The selection logic for open bills lives in getPriceDiffBill and is repeated in
 * getPriceDiffBills; the material set from getPriceDiffMats limits the balance query. calcOutRate
 * joins balance and usage rows on a material@version@auxpty key. removeAllocResult undoes a
 * period's allocation by deleting its result rows and rolling back the amounts last written onto
 * the bills.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class PriceDiffHelper {

    /**
     * Returns null, not an empty set, when no open bill matches, so callers must check for null;
     * otherwise it holds each distinct material master id found on the bill entries.
     */
    public static Set<String> getPriceDiffMats(CalcDataArgs args) {
        Set<String> matIds = new HashSet<>();
        DataSet priceDiffBills = getPriceDiffBill(args, "entryentity.material.masterid materialId");
        if (priceDiffBills.isEmpty()) {
            return null;
        }
        for (Row priceDiffBill : priceDiffBills) {
            if (!matIds.contains(priceDiffBill.getString("materialId"))) {
                matIds.add(priceDiffBill.getString("materialId"));
            }
        }
        return matIds;
    }

    /**
     * 获取差异单价的差异数据
     * 
     * @param args CalcDataArgs
     * @return DataSet
     */
    public static DataSet getPriceDiffGroupData(CalcDataArgs args) {
        // nointoamt is the entry's adjusted amount minus what has already been transferred, i.e.
        // the part still waiting to be moved; intoamt is the transferred part.
        String selectFields =
            "org.id orgid,costaccount.id costaccountid,createtype,entryentity.material.masterid materialid," +
                "entryentity.auxpty.id auxptyid,entryentity.version.id mversionid,entryentity.element.masterid elementid," +
                "entryentity.subelement.masterid subelementid,entryentity.adjustamt-entryentity.intoamount nointoamt, entryentity.intoamount intoamt," +
                "entryentity.lastperiod";
        DataSet priceDiffDetail = getPriceDiffBill(args, selectFields);
        // Entries that share all eight keys are collapsed into one row, and both amounts are
        // summed across them.
        GroupbyDataSet groupDataSet =
            priceDiffDetail.groupBy(new String[] {"orgid", "costaccountid", "createtype", "materialid", "mversionid", "auxptyid",
                "elementid", "subelementid"});
        groupDataSet.sum("nointoamt");
        groupDataSet.sum("intoamt");
        return groupDataSet.finish();

    }

    /**
     * 获取差异单价信息
     * 
     * @param args CalcDataArgs
     * @return DynamicObject[]
     */
    public static DynamicObject[] getPriceDiffBills(CalcDataArgs args) {
        // Loads full bill objects rather than a DataSet, so callers can change entries and save
        // them; the filters match those built in getPriceDiffBill.
        String selectFields =
            "org,costaccount,createtype,bizdate,entryentity.material,entryentity.version,entryentity.auxpty,entryentity.element,entryentity.subelement,"
                + "entryentity.adjustamt,entryentity.intostatus,entryentity.intoamount,entryentity.lastintoamt,entryentity.lastperiod";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters, "org");
        filters.add(new QFilter("entryentity.intostatus", "!=", "2"));// 过滤全部转换完成的价格差异单
        filters.add(new QFilter("billstatus", "=", "C"));
        // 获取当期期末期间
        Date[] peirodInfos = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(args.getPeriodId().toString()));
        // The bill date must not pass the end of the period; if PeriodHelper returns no range, the
        // current date is used as the limit.
        filters.add(new QFilter("bizdate", "<=", (peirodInfos != null) ? (peirodInfos[1]) : (new Date())));
        filters.remove(2);
        // Sorted by bizdate ascending, so the oldest bills come first.
        DynamicObject[] priceDiffBills = BusinessDataServiceHelper.load("sca_purchpricediff", selectFields, filters.toArray(new QFilter[0]), "bizdate");
        return priceDiffBills;
    }

    /**
     * 获取需要取消的差异单
     * 
     * @param args CalcDataArgs
     * @return DynamicObject[]
     */
    public static DynamicObject[] getLastIntoPriceDiffBills(CalcDataArgs args) {
        // Selects bills whose entries were last transferred in this period or a later one, which
        // are the bills removeAllocResult must roll back.
        String selectFields =
            "org,costaccount,createtype,bizdate,entryentity.material,entryentity.version,entryentity.auxpty,entryentity.element,entryentity.subelement,"
                + "entryentity.adjustamt,entryentity.intostatus,entryentity.intoamount,entryentity.lastintoamt,entryentity.lastperiod";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters, "org");
        filters.add(new QFilter("entryentity.lastperiod", ">=", args.getPeriodId()));
        filters.remove(2);
        // Newest bills come first here, the reverse of getPriceDiffBills.
        DynamicObject[] priceDiffBills = BusinessDataServiceHelper.load("sca_purchpricediff", selectFields, filters.toArray(new QFilter[0]),
            "bizDate desc");
        return priceDiffBills;
    }

    /**
     * 获取存货期初期末数据
     * 
     * @param args CalcDataArgs
     * @return DataSet
     */
    public static DataSet getMatBalanceData(CalcDataArgs args) {
        String algokey = PriceDiffHelper.class.getName() + ".getMatBalanceData";
        String selectFields =
            "calorg.id orgid,costaccount.id costaccountid,material.masterid materialid,mversion.id matverid,assist.id auxptyid,"
                + "storageorgunit.masterid storageorgid,periodissueqty,periodendqty";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters, "calorg");
        if (filters.size() == 3) {
            filters.remove(2);
        }
        // cal_balance stores the period by its number, so the period id is loaded from bd_period
        // to read that number first.
        filters.add(
            new QFilter("period", "=", BusinessDataServiceHelper.loadSingle(args.getPeriodId(), "bd_period").getString("number")));
        // The material list comes from getPriceDiffMats, so only materials that have open price
        // differences are queried, and an empty set is used when there are none.
        Set<String> priceDiffMats = getPriceDiffMats(args);
        // With a null material set the filter uses an empty set, so the balance query is limited
        // to materials found on open difference bills.
        filters.add(new QFilter("material", "in", (priceDiffMats == null) ? new HashSet<String>() : priceDiffMats));
        DataSet matBalanceData = QueryServiceHelper.queryDataSet(algokey, "cal_balance", selectFields, filters.toArray(new QFilter[0]), null);
        // Storage org is selected but is not a group key, so quantities of all storage orgs for
        // one material, version and auxpty are added up.
        GroupbyDataSet groupbyDataSet = matBalanceData.groupBy(new String[] { "orgid", "costaccountid", "materialid", "matverid", "auxptyid" });
        groupbyDataSet.sum("periodissueqty");
        groupbyDataSet.sum("periodendqty");
        return groupbyDataSet.finish();
    }

    /**
     * 获取材料用于不同成本对象的情况
     * 
     * @param args CalcDataArgs
     * @return Map<String, Map<String, BigDecimal>>
     */
    public static Map<String, Map<String, BigDecimal>> getMatAllocResult(CalcDataArgs args) {
        String algokey = PriceDiffHelper.class.getName() + ".getMatAllocResult";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters, "org");
        // 按成本对象过滤
        filters.add(new QFilter("entryentity.costobejctentry", "in", args.getCostObjects()));
        // 根据当期过滤
        filters.add(new QFilter("period", "=", args.getPeriodId()));
        String selectFields =
            "org.id orgid,costaccount.id costaccountid,costcenter.masterid costcenterid,material.masterid materialid,matversion.id matverid"
                + ",auxpty.id auxptyid,entryentity.costobejctentry.id costobjectid,entryentity.qty qty";
        DataSet matAllocData = QueryServiceHelper.queryDataSet(algokey, "sca_matalloc", selectFields, filters.toArray(new QFilter[0]), null);
        // Quantities are summed per cost center and cost object within each material, version and
        // auxpty.
        GroupbyDataSet groupbyDataSet =
            matAllocData.groupBy(new String[] { "orgid", "costaccountid", "costcenterid", "materialid", "matverid", "auxptyid", "costobjectid" });
        groupbyDataSet.sum("qty");
        matAllocData = groupbyDataSet.finish();
        // Outer key is material@version@auxpty, inner key is costcenter@costobject with its
        // quantity; e.g. material M, version V, auxpty A used by center C for object O with qty 5
        // gives {"M@V@A": {"C@O": 5}}.
        Map<String, Map<String, BigDecimal>> costObjectUseMatQtyMap = new HashMap<>();
        for (Row row : matAllocData) {
            // 每种材料用于哪些成本对象
            StringBuilder matkey = new StringBuilder();
            matkey.append(row.getString("materialid")).append("@");
            matkey.append(row.getString("matverid")).append("@");
            matkey.append(row.getString("auxptyid"));

            // 每个成本对象使用材料的数量
            Map<String, BigDecimal> costObjectUseQtyMap = null;
            if (!costObjectUseMatQtyMap.containsKey(matkey.toString())) {
                costObjectUseQtyMap = new HashMap<>();
                costObjectUseMatQtyMap.put(matkey.toString(), costObjectUseQtyMap);
            } else {
                costObjectUseQtyMap = costObjectUseMatQtyMap.get(matkey.toString());
            }
            // Groups that differ only in org or cost account produce the same keys, so the later
            // row overwrites the earlier quantity.
            costObjectUseQtyMap.put(row.getString("costcenterid") + "@" + row.getString("costobjectid"), row.getBigDecimal("qty"));
        }
        return costObjectUseMatQtyMap;
    }

    /**
     * 获取存货的使用情况
     * 
     * @param args CalcDataArgs:计算参数
     * @return DataSet:存货当期分配信息
     */
    public static DataSet getMatUseData(CalcDataArgs args) {
        String algokey = PriceDiffHelper.class.getName() + ".getMatAllocResult";
        List<QFilter> filters = new ArrayList<>();
        // Unlike getMatAllocResult, this uses the period filter helper, and cost center and cost
        // object are left out of the grouping, giving one total quantity per material, version and
        // auxpty.
        args.warpQFilter4Period(filters, "org", true);
        // 按成本对象过滤
        filters.add(new QFilter("entryentity.costobejctentry", "in", args.getCostObjects()));
        String selectFields =
            "org.id orgid,costaccount.id costaccountid,material.masterid materialid,matversion.id matverid,"
                + "auxpty.id auxptyid,entryentity.qty qty";
        DataSet matAllocData = QueryServiceHelper.queryDataSet(algokey, "sca_matalloc", selectFields, filters.toArray(new QFilter[0]), null);
        GroupbyDataSet groupbyDataSet =
            matAllocData.groupBy(new String[] { "orgid", "costaccountid", "materialid", "matverid", "auxptyid" });
        groupbyDataSet.sum("qty");
        return groupbyDataSet.finish().select("orgid,costaccountid,materialid,matverid,auxptyid,qty");
    }

    /**
     * 计算差异的均摊比例
     * 
     * @param matBalanceData 存货期初期末数据
     * @param matUseData 存货使用数据
     * @return Map<String, BigDecimal>
     */
    public static Map<String, BigDecimal> calcOutRate(DataSet matBalanceData, DataSet matUseData) {
        // Returns null when either input is empty, so callers must handle null as well as missing
        // keys.
        if (matBalanceData.isEmpty() || matUseData.isEmpty()) {
            return null;
        }
        Map<String, BigDecimal> matOutRateInfos = new HashMap<>();

        // Only the first usage row for a key is kept; later rows with the same material, version
        // and auxpty, such as ones from another org, are ignored.
        Map<String, BigDecimal> matUseQtyInfos = new HashMap<>();
        for (Row row : matUseData) {
            StringBuilder matkey = new StringBuilder();
            matkey.append(row.getString("materialid")).append("@");
            matkey.append(row.getString("matverid")).append("@");
            matkey.append(row.getString("auxptyid"));
            if (!matUseQtyInfos.containsKey(matkey.toString())) {
                matUseQtyInfos.put(matkey.toString(), row.getBigDecimal("qty"));
            }
        }
        for (Row row : matBalanceData) {
            BigDecimal outRate = BigDecimal.ZERO;
            StringBuilder matkey = new StringBuilder();
            matkey.append(row.getString("materialid")).append("@");
            matkey.append(row.getString("matverid")).append("@");
            matkey.append(row.getString("auxptyid"));
            // Nothing left at period end means the whole difference goes out, so the rate is 1.
            if (BigDecimal.ZERO.compareTo(row.getBigDecimal("periodendqty")) >= 0) {// 期末数量小于等于零
                outRate = BigDecimal.ONE;
            } else {// 期末数量大于零
                BigDecimal currMatUseQty = matUseQtyInfos.get(matkey.toString());
                // A material with stock left but no usage gets no entry in the result map at all,
                // rather than a zero rate.
                if (currMatUseQty == null) {
                    continue;
                }
                // The rate is usage divided by issue plus end quantity; e.g. usage 30.00, issue
                // 20, end 80 gives 30.00 / 100 = 0.30, then setScale(10) gives 0.3000000000.
                BigDecimal totaMatQty = row.getBigDecimal("periodissueqty").add(row.getBigDecimal("periodendqty"));
                if (BigDecimal.ZERO.compareTo(totaMatQty) != 0) {
                    // divide with only a rounding mode keeps the scale of the usage quantity, so
                    // the precision of the quotient depends on that value's scale before it is
                    // widened to 10 places.
                    outRate = currMatUseQty.divide(totaMatQty, RoundingMode.HALF_UP).setScale(10);
                    // The rate is clamped to the range 0 to 1, so usage above the available
                    // quantity still yields 1.
                    if (BigDecimal.ZERO.compareTo(outRate) >= 0) {
                        outRate = BigDecimal.ZERO;
                    }
                    if (BigDecimal.ONE.compareTo(outRate) <= 0) {
                        outRate = BigDecimal.ONE;
                    }
                } else {
                    outRate = BigDecimal.ZERO;
                }
            }
            // As with usage, the first balance row for a key decides its rate.
            if (!matOutRateInfos.containsKey(matkey.toString())) {
                matOutRateInfos.put(matkey.toString(), outRate);
            }
        }
        return matOutRateInfos;
    }

    /***
     * 取消分配结果
     * 
     * @param args CalcDataArgs
     */
    public static void removeAllocResult(CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Period(filters, "org", true);
        filters.add(new QFilter("costobject", "in", args.getCostObjects()));
        // Allocation result rows are deleted first, then the bill amounts are rolled back; the two
        // steps are separate calls.
        DeleteServiceHelper.delete("sca_pricediffalloc", filters.toArray(new QFilter[0]));
        // 清除差异单已转入信息
        DynamicObject[] priceDiffBills = getLastIntoPriceDiffBills(args);
        if (CadEmptyUtils.isEmpty(priceDiffBills)) {
            return;
        }
        for (DynamicObject priceDiffBill : priceDiffBills) {
            DynamicObjectCollection entrys = priceDiffBill.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(entrys)) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                // Entries with no amount recorded for the last transfer are left unchanged.
                if (entry.getBigDecimal("lastintoamt") == null || BigDecimal.ZERO.compareTo(entry.getBigDecimal("lastintoamt")) == 0) {
                    continue;
                }
                // Rolls back the last transfer; e.g. intoamount 100 and lastintoamt 40 leave 60
                // with status "1", while 40 and 40 leave 0 with status "0".
                BigDecimal newIntoAmt = entry.getBigDecimal("intoamount").subtract(entry.getBigDecimal("lastintoamt"));
                entry.set("intoamount", newIntoAmt);
                entry.set("lastintoamt", BigDecimal.ZERO);
                entry.set("intostatus", (BigDecimal.ZERO.compareTo(newIntoAmt) == 0) ? "0" : "1");
            }
        }
        // Every loaded bill is saved in one call, including bills whose entries were all skipped.
        SaveServiceHelper.save(priceDiffBills);
    }

    /**
     * 获取价格差异单
     * 
     * @param args CalcDataArgs
     * @param selectFields 查询字段
     * @return DataSet
     */
    private static DataSet getPriceDiffBill(CalcDataArgs args, String selectFields) {
        // Shared by getPriceDiffMats and getPriceDiffGroupData; each caller passes its own field
        // list, so the filters stay the same across both.
        String algokey = PriceDiffHelper.class.getName() + ".getPriceDiffBill";
        List<QFilter> filters = new ArrayList<>();
        args.warpQFilter4Org(filters, "org");
        filters.add(new QFilter("entryentity.intostatus", "!=", "2"));// 过滤全部转换完成的价格差异单
        filters.add(new QFilter("billstatus", "=", "C"));
        // 获取当期期末期间
        Date[] peirodInfos = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(args.getPeriodId().toString()));
        // Same period-end limit as in getPriceDiffBills, falling back to the current date when no
        // period range is found.
        filters.add(new QFilter("bizdate", "<=", (peirodInfos != null) ? (peirodInfos[1]) : (new Date())));
        filters.remove(2);
        DataSet priceDiffBills = QueryServiceHelper.queryDataSet(algokey, "sca_purchpricediff", selectFields, filters.toArray(new QFilter[0]), null);

        return priceDiffBills;
    }

    /**
     * 获取成本中心信息
     * 
     * @param args CalcDataArgs
     * @return DataSet
     */
    private static DataSet getCostCenterData(CalcDataArgs args) {
        // Reads every bos_costcentersource row with no filter, mapping its data field to dataid
        // and its cost center master id to costcenterid.
        String algokey = PriceDiffHelper.class.getName() + ".getCostCenterData";
        DataSet costCenters = QueryServiceHelper.queryDataSet(algokey, "bos_costcentersource", "data dataid,costcenter.masterid costcenterid", null,
            null);
        return costCenters;
    }

}
