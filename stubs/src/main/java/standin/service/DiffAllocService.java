// Stand-in for the cost accounting application's (fi/calx) difference allocation service, written for this
// project. diffAlloc, called per material level (isFirstStep false), spreads each material's receipt-side
// differences of the account's current period (audited cal_stdcostdiffbill rows other than biztype B, such as
// the transfer-out bills of the level below) over the material's issues by quantity: an issue (OUT cost record
// entry) of q gets pool * q / base, base being the quantity received in the period (IN entries), or the one
// issued when that is larger (no opening balances are kept here). Shares are rounded on the running quantity
// (pool * issued so far / base, less what the earlier issues got), so the issues of a material issued in full
// add up to the pool. Each issue's share becomes an audited biztype B bill on that issue, the rows the next
// allocation step reads. The first-step call (which fills a work table of that application) and
// diffAllocForCal are only logged. deleteDiffBill removes the period's bills made by the difference
// calculation (billsrctype D) that carry no voucher.
package standin.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DiffAllocService {
    private static final Log logger = LogFactory.getLog(DiffAllocService.class);
    private static final String[] DIFFS = {"g", "h", "k", "p", "q", "r", "m", "s", "t", "c", "x", "w", "y"};

    public void deleteDiffBill(Map<String, Object> param) {
        Long account = (Long) param.get("costaccount");
        QFilter filter = periodFilter(account, currentPeriod(account));
        filter.and("billsrctype", "=", "D");
        filter.and("isvoucher", "!=", "1");
        if (param.get("materials") != null) {
            filter.and("entryentity.material", "in", param.get("materials"));
        }
        DeleteServiceHelper.delete("cal_stdcostdiffbill", filter.toArray());
    }

    public void diffAlloc(Map<String, Object> commonParam, List<Map<String, Object>> bizParams) {
        logger.info("DiffAllocService.diffAlloc " + commonParam + " " + bizParams);
        if (Boolean.TRUE.equals(commonParam.get("isFirstStep"))) {
            return;
        }
        for (Map<String, Object> biz : bizParams) {
            Long account = (Long) biz.get("costaccount");
            if (account == null) {
                continue;
            }
            Set<Object> mats = new HashSet<>();
            addMaterials(mats, biz.get("materials"));
            if (biz.get("circlemats") != null) {
                for (Object group : (Iterable<?>) biz.get("circlemats")) {
                    addMaterials(mats, group);
                }
            }
            allocate(account, mats);
        }
    }

    public void diffAllocForCal(Object commonParam, Object bizParams) {
        logger.info("DiffAllocService.diffAllocForCal " + commonParam + " " + bizParams);
    }

    private static void allocate(Long account, Set<Object> mats) {
        Long periodId = currentPeriod(account);
        // material -> element@subelement -> ddiff amounts
        Map<Long, Map<String, BigDecimal[]>> pools = new LinkedHashMap<>();
        StringBuilder fields = new StringBuilder("entryentity.material material,"
                + "entryentity.subentryentity.costelement element,"
                + "entryentity.subentryentity.costsubelement subelement");
        for (String d : DIFFS) {
            fields.append(",entryentity.subentryentity.ddiff_").append(d).append(" ddiff_").append(d);
        }
        QFilter filter = periodFilter(account, periodId);
        filter.and("biztype", "!=", "B");
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.material", "in", mats);
        for (DynamicObject row : QueryServiceHelper.query("cal_stdcostdiffbill", fields.toString(), filter.toArray())) {
            BigDecimal[] pool = pools.computeIfAbsent(row.getLong("material"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(row.getLong("element") + "@" + row.getLong("subelement"), k -> zeros());
            for (int i = 0; i < DIFFS.length; i++) {
                pool[i] = pool[i].add(row.getBigDecimal("ddiff_" + DIFFS[i]));
            }
        }
        if (pools.isEmpty()) {
            return;
        }
        filter = periodFilter(account, periodId);
        filter.and("entry.material", "in", pools.keySet());
        Map<Long, BigDecimal> inQty = new LinkedHashMap<>();
        Map<Long, BigDecimal> outQty = new LinkedHashMap<>();
        List<DynamicObject> issues = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity",
                "id,entry.id entryid,entry.material material,entry.baseqty qty,calbilltype", filter.toArray())) {
            boolean out = "OUT".equals(row.getString("calbilltype"));
            (out ? outQty : inQty).merge(row.getLong("material"), row.getBigDecimal("qty"), BigDecimal::add);
            if (out) {
                issues.add(row);
            }
        }
        DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calpolicy.currency currency,"
                + "calpolicy.currency.amtprecision precision", new QFilter("id", "=", account).toArray());
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        List<DynamicObject> bills = new ArrayList<>();
        // material -> quantity issued so far; material@element@subelement -> amounts given so far
        Map<Long, BigDecimal> doneQty = new HashMap<>();
        Map<String, BigDecimal[]> done = new HashMap<>();
        for (DynamicObject issue : issues) {
            Long mat = issue.getLong("material");
            BigDecimal base = inQty.getOrDefault(mat, BigDecimal.ZERO).max(outQty.get(mat));
            if (base.signum() == 0) {
                continue;
            }
            BigDecimal qty = doneQty.merge(mat, issue.getBigDecimal("qty"), BigDecimal::add);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
            long id = ID.genLongId();
            bill.set("id", id);
            bill.set("billno", "SCD-" + id);
            bill.set("calorg", acct.get("calorg"));
            bill.set("currency", acct.get("currency"));
            bill.set("costaccount", account);
            bill.set("period", periodId);
            bill.set("bookdate", period.getDate("enddate"));
            bill.set("bizdate", period.getDate("enddate"));
            bill.set("biztype", "B");
            bill.set("billsrctype", "D");
            bill.set("createtype", "W");
            bill.set("billstatus", "C");
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("material", mat);
            entry.set("invbillid", issue.getLong("id"));
            entry.set("invbillentryid", issue.getLong("entryid"));
            BigDecimal total = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal[]> pool : pools.get(mat).entrySet()) {
                DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
                String[] key = pool.getKey().split("@");
                sub.set("costelement", Long.valueOf(key[0]));
                sub.set("costsubelement", Long.valueOf(key[1]));
                BigDecimal[] given = done.computeIfAbsent(mat + "@" + pool.getKey(), k -> zeros());
                for (int i = 0; i < DIFFS.length; i++) {
                    BigDecimal amt = pool.getValue()[i].multiply(qty)
                            .divide(base, acct.getInt("precision"), RoundingMode.HALF_UP).subtract(given[i]);
                    given[i] = given[i].add(amt);
                    sub.set("ddiff_" + DIFFS[i], amt);
                    entry.set("diff_" + DIFFS[i], entry.getBigDecimal("diff_" + DIFFS[i]).add(amt));
                    total = total.add(amt);
                }
            }
            entry.set("adjustamt", total);
            if (total.signum() != 0) {
                bills.add(bill);
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    private static void addMaterials(Set<Object> mats, Object given) {
        if (given != null) {
            for (Object m : (Iterable<?>) given) {
                mats.add(m instanceof Map ? ((Map<?, ?>) m).get("material") : m);
            }
        }
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] values = new BigDecimal[DIFFS.length];
        Arrays.fill(values, BigDecimal.ZERO);
        return values;
    }

    private static Long currentPeriod(Long account) {
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod period",
                new QFilter("entry.costaccount", "=", account).toArray());
        return ctrl == null ? 0L : ctrl.getLong("period");
    }

    private static QFilter periodFilter(Long account, Long periodId) {
        QFilter filter = new QFilter("costaccount", "=", account);
        filter.and("period", "=", periodId);
        return filter;
    }
}
