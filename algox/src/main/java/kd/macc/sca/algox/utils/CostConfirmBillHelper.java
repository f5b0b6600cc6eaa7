/*
 * Builds or updates cost confirmation records from calculation results of calc type 5 and records
 * large actual-versus-standard differences on the calculation report. It also runs the confirm
 * operation for finished cost objects and deletes confirmation records. genBillData first works
 * out which cost objects count as finished: those with change records in the period whose cost
 * object account has bizstatus B, plus the cost object ids passed in args. It then loads existing
 * confirmations under a costobject@costaccount@period key so that they are updated instead of
 * duplicated, and fills one bill per result row. The bills are saved, then the report, and only
 * then is confirm executed on the finished ones.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 成本确认单处理
 *
 */
@SuppressWarnings({"unchecked"})
public class CostConfirmBillHelper {

    /**
     * 生成成本确认单
     *
     * @param args
     */
    public static void genBillData(CalcDataArgs args) {
        // Only result entries with caltype 5 are read, and the amounts come from those entries
        // rather than from the header.
        QFilter filter = FinishCalcHelper.getCommonFilter(args);
        filter.and(new QFilter("entryentity.caltype", "=", "5"));
        DynamicObjectCollection calcResultColl = QueryServiceHelper.query("sca_calcresult",
                "id,org.id org,costaccount.id costaccount,costcenter.id costcenter,period.id period,costobject.id costobject,"
                        + "costobject.material.masterid material,costobject.bomversion bomversion,"
                        + "costobject.auxpty auxpty,entryentity.totalamount totalamount,entryentity.stdamount totalstdamount", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(calcResultColl)) {
            return;
        }

        // 取期间内存在变更记录的成本对象
        Set<Long> changeRecordCostObjects = getChangeRecordMap(calcResultColl);
        // The first row's cost account is used for the finished-object lookup, so all result rows
        // are treated as belonging to that one account.
        long costaccount = calcResultColl.get(0).getLong("costaccount");

        // Finished cost objects are those that have change records in the period and whose cost
        // object account has bizstatus B; ids from args are added to this set below.
        Set<Long> finishCostObjects = getCostObjectAccounts(changeRecordCostObjects, costaccount);

        Set<Long> confirmIds = new HashSet<>();

        // The report is loaded once, has detail rows appended inside the loop, and is saved after
        // the bills.
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(args.getCalcReportId(), "sca_calcreport");
        DynamicObjectCollection calcReportEntrys = calcReport.getDynamicObjectCollection("dtentryentity");

        // 成本对象完工
        Set<Object> costObjects = args.getCostObjects();
        // Only Long ids are added and other element types are skipped. The report type becomes 4
        // whenever any cost objects are passed, even if none is a Long.
        if (costObjects != null && !costObjects.isEmpty()) {
            for (Object temp : costObjects) {
                if (temp instanceof Long) {
                    finishCostObjects.add((Long) temp);
                }
            }
            calcReport.set("type", "4");
        }

        // The key joins the cost object, cost account and period ids with "@", for example
        // "1001@2002@3003". The loop below builds the same key from the result aliases, so a
        // result finds its existing bill. If two stored records share a key, the one loaded last
        // wins.
        Map<String, DynamicObject> costConFirmMap = new HashMap<>(16);
        List<QFilter> qfList = new ArrayList<>(10);
        args.warpQFilter4Period(qfList, "org", true);
        args.wrapQFilter4CostObjects(qfList, "costobject");
        List<Object> costConfirmIds = QueryServiceHelper.queryPrimaryKeys("sca_costconfirm", qfList.toArray(new QFilter[0]), null, -1);
        // Existing records are loaded in batches of at most 20000 primary keys.
        Lists.partition(costConfirmIds, 20000).forEach(list -> {
            DynamicObject[] costConfirmLoads = BusinessDataServiceHelper.load(list.toArray(), MetadataServiceHelper.getDataEntityType("sca_costconfirm"));
            for (DynamicObject costConfirmLoad : costConfirmLoads) {
                StringBuilder key = new StringBuilder();
                key.append(costConfirmLoad.getString("costobject.id")).append("@").append(costConfirmLoad.getString("costaccount.id"))
                        .append("@").append(costConfirmLoad.getString("period.id"));
                costConFirmMap.put(key.toString(), costConfirmLoad);
            }
        });

        List<DynamicObject> costConfirBills = new ArrayList<>();
        DynamicObject costConfirBill = null;
        for (DynamicObject calcResult : calcResultColl) {
            StringBuilder key = new StringBuilder();
            key.append(calcResult.getString("costobject")).append("@").append(calcResult.getString("costaccount"))
                    .append("@").append(calcResult.getString("period"));

            boolean exists = costConFirmMap.containsKey(key.toString());
            //先判断对应的确认单是否存在，如不存在创建并赋值，否则更新对应字段
            costConfirBill = exists ? costConFirmMap.get(key.toString()) : BusinessDataServiceHelper.newDynamicObject("sca_costconfirm");
            // The query aliases match the bill field names, so each of the eight fields is copied
            // by name.
            List<String> groupKeys = Arrays.asList("org", "costaccount", "costcenter", "period", "costobject",
                    "material", "bomversion", "auxpty");
            for (int i = 0; i < groupKeys.size(); i++) {
                String field = groupKeys.get(i);
                costConfirBill.set(field, calcResult.get(field));
            }
            costConfirBill.set("currency", args.getCurrencyId());

            // 解决可能的除零异常
            BigDecimal diffRate = BigDecimal.ZERO;
            //解决可能的出现早期成本为空，所以要预先判断
            BigDecimal totalamount = calcResult.getBigDecimal("totalamount");
            // With a total of 110 and a standard of 100, the difference is 10 and the rate is
            // 10/100 = 0.1000, rounded half-up to four places. With a standard of 0 or null, the
            // rate stays 0.
            BigDecimal totalstdamount = calcResult.getBigDecimal("totalstdamount");
            // A null actual or standard amount leaves the difference null; the later null checks
            // then keep the rate at 0.
            BigDecimal diffAmount = (totalamount == null || totalstdamount == null) ? null : totalamount.subtract(totalstdamount);
            if (diffAmount != null && totalstdamount != null && BigDecimal.ZERO.compareTo(totalstdamount) != 0) {
                diffRate = diffAmount.divide(totalstdamount, 4, BigDecimal.ROUND_HALF_UP);
            }
            if (!exists) {
                // Only new bills get a fresh global id. Existing bills keep theirs, so the ids
                // gathered for confirmation match the stored records.
                costConfirBill.set("id", DBServiceHelper.genGlobalLongId());
            }
            costConfirBill.set("absorbamount", calcResult.getBigDecimal("totalamount"));
            costConfirBill.set("stdamount", totalstdamount);
            costConfirBill.set("diff", diffAmount);
            costConfirBill.set("diffrate", diffRate);
            // Status is reset to A on every run, including updated bills, which puts them back
            // into the set that deleteUnconfirmBillData removes.
            costConfirBill.set("bizstatus", "A");
            costConfirBill.set("srcbill", calcResult.get("id"));
            costConfirBills.add(costConfirBill);

            // 偏异大的差异记录到计算报告
            if (diffRate.compareTo(args.getMinDiffRate()) < 0 ||
                    diffRate.compareTo(args.getMaxDiffRate()) > 0) {

                // A rate below the minimum or above the maximum adds a report row. For example,
                // with bounds -0.05 and 0.05, a rate of 0.1 is recorded. A zero rate from a
                // missing or zero standard is recorded only when 0 itself lies outside the bounds.
                DynamicObject calcReportEntry = calcReportEntrys.addNew();
                calcReportEntry.set("costobject", calcResult.get("costobject"));
                calcReportEntry.set("actualcost", calcResult.getBigDecimal("totalamount"));
                calcReportEntry.set("standardcost", totalstdamount);
                calcReportEntry.set("dtmoney", diffAmount);
                calcReportEntry.set("dtratio", diffRate);
            }

            // Bills of finished cost objects are collected for the confirm operation that runs
            // after saving.
            if (!finishCostObjects.isEmpty() && finishCostObjects.contains(calcResult.getLong("costobject"))) {
                confirmIds.add(costConfirBill.getLong("id"));
            }
        }
        SaveServiceHelper.save(costConfirBills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{calcReport});

        // 对完工的成本对象执行确认
        if (!confirmIds.isEmpty()) {
            // Confirm runs only after both saves, on the ids of the saved bills for finished cost
            // objects.
            OperationServiceHelper.executeOperate("confirm", "sca_costconfirm", confirmIds.toArray(), OperateOption.create());
        }
    }

    // Returns the cost objects, from the given set, whose cost object account under this cost
    // account has bizstatus B.
    private static Set<Long> getCostObjectAccounts(Set<Long> changeRecordCostObjects, long costaccount) {
        QFilter commonQF = new QFilter("costobject", "in", changeRecordCostObjects)
                .and(new QFilter("costaccount", "=", costaccount))
                .and(new QFilter("bizstatus", "=", "B"));
        DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount",
                "id, costobject", new QFilter[]{commonQF});
        Set<Long> costObjectIds = new HashSet<>(costObjectAccounts.size());
        costObjectAccounts.forEach(e -> costObjectIds.add(e.getLong("costobject")));
        return costObjectIds;
    }

    /**
     * 查询期间内存在变更记录的成本对象
     *
     * @param calcResultColl
     * @return 成本对象ID集合
     */
    private static Set<Long> getChangeRecordMap(DynamicObjectCollection calcResultColl) {
        // Org, cost account and cost center are taken from the first row, so change records are
        // searched for that single combination only.
        long costaccount = calcResultColl.get(0).getLong("costaccount");
        long org = calcResultColl.get(0).getLong("org");
        long costcenter = calcResultColl.get(0).getLong("costcenter");

        Set<Long> costObjectIds = new HashSet<>();
        Set<Long> periodIds = new HashSet<>();
        calcResultColl.forEach(e -> {
            costObjectIds.add(e.getLong("costobject"));
            periodIds.add(e.getLong("period"));
        });

        // One begin and end date covers all the periods collected, read under the keys begindate
        // and enddate.
        Map<String, Date> date = PeriodHelper.getDateByPeriod(periodIds);

        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", org));
        filters.add(new QFilter("costaccount", "=", costaccount));
        filters.add(new QFilter("costcenter", "=", costcenter));
        filters.add(new QFilter("costobject", "in", costObjectIds));
        // Change records with bizstatus B are excluded; only the remaining ones within the date
        // range count.
        filters.add(new QFilter("bizstatus", "!=", "B"));
        filters.add(new QFilter("sourcebiztime", ">=", date.get("begindate")));
        filters.add(new QFilter("sourcebiztime", "<=", date.get("enddate")));

        DynamicObjectCollection changeRecords = QueryServiceHelper.query("sca_costchangerecord",
                "id, costobject", filters.toArray(new QFilter[0]));

        Set<Long> changeRecordCostObjects = new HashSet<>();
        changeRecords.forEach(e -> {
            changeRecordCostObjects.add(e.getLong("costobject"));
        });
        return changeRecordCostObjects;
    }

    /**
     * 删除指定成本对象的成本确认单
     *
     * @param args
     */
    public static void deleteBillData(CalcDataArgs args) {
        // Unlike deleteUnconfirmBillData, this applies no status filter and no empty check on the
        // cost objects, so it targets confirmed bills too.
        QFilter filter = FinishCalcHelper.getCommonFilter(args, true, false, true);
        filter.and(FinishCalcHelper.getCostCenterFilter(args));
        filter.and(new QFilter("costobject", "in", args.getCostObjects()));
        DeleteServiceHelper.delete("sca_costconfirm", new QFilter[]{filter});
    }

    /**
     * 删除未确认的成本确认单;
     *
     * @param args
     */
    public static void deleteUnconfirmBillData(CalcDataArgs args) {
        // With no cost objects there is nothing to delete, and the method returns before building
        // a filter.
        if (CadEmptyUtils.isEmpty(args.getCostObjects())) {
            return;
        }
        QFilter filter = FinishCalcHelper.getCommonFilter(args, true, false, true);
        filter.and(FinishCalcHelper.getCostCenterFilter(args));
        filter.and(new QFilter("costobject", "in", args.getCostObjects()));
        filter.and(new QFilter("bizstatus", "=", "A"));
        // 只删除未确认的成本确认单
        DeleteServiceHelper.delete("sca_costconfirm", new QFilter[]{filter});
    }
}
