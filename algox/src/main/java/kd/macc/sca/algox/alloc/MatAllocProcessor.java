/*
 * allocate loads the bills named by the collected data. For each bill it gets every cost object's
 * share of the driver values through getShares, writes the rows with spread, and saves all
 * allocated bills in one batch. A bill that cannot be allocated is not saved and gets a reason
 * under its id. Default elements of the bills' materials are read once per org before the loop by
 * getDefSubEles.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.enums.ScaAllocEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.ElementHelper;

/**
 * 材料耗用分配: spreads the used quantity and amount of each public-use bill over the cost objects of
 * its cost center, in proportion to the cost driver values of "costcenter@costdriver". The rounding
 * tail goes to the row with the largest amount (quantity), so the rows add up to the bill.
 */
public class MatAllocProcessor {

    private static final Log logger = LogFactory.getLog(MatAllocProcessor.class);

    private static final int QTY_SCALE = 10;

    /**
     * Returns an empty result with no counts when nothing was collected. Otherwise it counts every
     * loaded bill and reports success only when all of them were allocated.
     */
    public AllocResult allocate(AllocDataParameter param) {
        AllocResult result = new AllocResult();
        Map<String, String> reasonMap = new HashMap<>(16);
        result.setReasonMap(reasonMap);
        Map<Long, Map<Long, Set<String>>> collDataMap = param.getCollDataMap();
        if (CadEmptyUtils.isEmpty(collDataMap)) {
            return result;
        }
        // A null status stands for confirm; the status and allocator are written only on bills
        // that get allocated.
        String status = param.getAllocStatus() == null ? ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()
                : param.getAllocStatus();
        Map<String, Map<String, BigDecimal>> stdValues = param.getAllocStdValueColls() == null ? new HashMap<>()
                : param.getAllocStdValueColls();
        // Bills come from the cache by the keys of collDataMap; an id that loads no bill is
        // neither counted nor given a reason.
        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(collDataMap.keySet().toArray(),
                param.getProcessingAllocEntity());
        Map<Long, Map<Long, Long[]>> orgSubEles = getDefSubEles(bills.values());
        List<DynamicObject> allocated = new ArrayList<>(bills.size());
        Date now = new Date();
        for (DynamicObject bill : bills.values()) {
            String billId = String.valueOf(bill.getPkValue());
            long costDriverId = bill.getLong("costdriver.id");
            if (costDriverId == 0L) {
                reasonMap.put(billId, ResManager.loadKDString("分配单没有成本驱动，无法分配。",
                        "MatAllocProcessor_2", "macc-sca-algox"));
                continue;
            }
            // Driver values are looked up by cost center id and driver id joined by @, for example
            // "1001@2002".
            Map<String, BigDecimal> values = stdValues.get(bill.getLong("costcenter.id") + "@" + costDriverId);
            if (CadEmptyUtils.isEmpty(values)) {
                reasonMap.put(billId, ResManager.loadKDString("成本中心下没有成本驱动的取值，无法分配。",
                        "MatAllocProcessor_0", "macc-sca-algox"));
                continue;
            }
            Map<Long, BigDecimal> shares = getShares(values);
            if (shares.isEmpty()) {
                reasonMap.put(billId, ResManager.loadKDString("成本驱动取值合计为零，无法分配。",
                        "MatAllocProcessor_1", "macc-sca-algox"));
                continue;
            }
            // When the org or material is missing from the default map, subEle is null and spread
            // sets no default element on the new rows.
            Map<Long, Long[]> subEles = orgSubEles.get(bill.getLong("org.id"));
            spread(bill, shares, CurrencyHelper.getAmtSacleByCurrencyId(bill.getLong("currency.id")),
                    subEles == null ? null : subEles.get(bill.getLong("material.id")));
            bill.set("allocstatus", status);
            bill.set("alloctor", param.getAllocor());
            bill.set("allocatedate", now);
            allocated.add(bill);
        }
        if (!allocated.isEmpty()) {
            SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
        }
        result.setTotalCount(bills.size());
        result.setSuccessCount(allocated.size());
        result.setFailCount(bills.size() - allocated.size());
        result.setSuccess(allocated.size() == bills.size());
        logger.info("材料耗用分配：共{}张，成功{}张", bills.size(), allocated.size());
        return result;
    }

    /**
     * The share of each cost object in the driver values (value / sum of values), by cost object id
     * in ascending order. Empty when the values add up to zero.
     */
    public static Map<Long, BigDecimal> getShares(Map<String, BigDecimal> values) {
        // The TreeMap sums values that share a cost object and orders cost objects by id, which
        // becomes the seq order of the rows.
        Map<Long, BigDecimal> costObjectValues = new TreeMap<>();
        for (Map.Entry<String, BigDecimal> value : values.entrySet()) {
            // Keys are split on @ and the third part is the cost object, so "a@b@3003" gives 3003;
            // a key with fewer parts throws.
            Long costObject = Long.valueOf(value.getKey().split("@")[2]);
            costObjectValues.merge(costObject, BigDecimalUtils.getBigDecimalOrZero(value.getValue()), BigDecimal::add);
        }
        BigDecimal total = costObjectValues.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<Long, BigDecimal> shares = new TreeMap<>();
        if (total.signum() == 0) {
            return shares;
        }
        // Shares keep 20 decimals, so values 1 and 2 give 0.33333333333333333333 and
        // 0.66666666666666666667; the small gap from rounding is settled later in spread.
        costObjectValues.forEach((co, v) -> shares.put(co, v.divide(total, 20, RoundingMode.HALF_UP)));
        return shares;
    }

    /**
     * Writes one allocation row per cost object (quantity and amount by share, the bill's unit
     * price) with one sub row of the material's default element, replacing any earlier rows.
     */
    public static void spread(DynamicObject bill, Map<Long, BigDecimal> shares, int amtPrecision, Long[] subEle) {
        BigDecimal useQty = BigDecimalUtils.getBigDecimalOrZero(bill.getBigDecimal("useqty"));
        BigDecimal useAmount = BigDecimalUtils.getBigDecimalOrZero(bill.getBigDecimal("useamount"));
        // Price is amount over quantity at 10 decimals, so 100 over 3 gives 33.3333333333; a zero
        // quantity gives price zero instead of a division error.
        BigDecimal price = useQty.signum() == 0 ? BigDecimal.ZERO
                : useAmount.divide(useQty, QTY_SCALE, RoundingMode.HALF_UP);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        rows.clear();
        int seq = 1;
        for (Map.Entry<Long, BigDecimal> share : shares.entrySet()) {
            DynamicObject row = rows.addNew();
            row.set("seq", seq++);
            row.set("costobejctentry", share.getKey());
            // Quantity rounds to 10 decimals and amount to the currency's precision. For example,
            // amount 100 split in three equal shares at precision 2 gives 33.33 per row, 0.01
            // short of the bill.
            row.set("qty", useQty.multiply(share.getValue()).setScale(QTY_SCALE, RoundingMode.HALF_UP));
            row.set("amount", useAmount.multiply(share.getValue()).setScale(amtPrecision, RoundingMode.HALF_UP));
            row.set("price", price);
        }
        // Both settlements need every row written first, and quantity and amount are settled
        // separately against the bill's totals.
        BigDecimalUtils.dealDiff(rows, "seq", "qty", useQty, QTY_SCALE);
        BigDecimalUtils.dealDiff(rows, "seq", "amount", useAmount, amtPrecision);
        for (DynamicObject row : rows) {
            // subEle holds the element first and the sub-element second; without it the sub row
            // copies whatever element the row already has.
            if (subEle != null) {
                row.set("elemententry", subEle[0]);
                row.set("subelemententry", subEle[1]);
            }
            // Each row gets one sub row carrying its quantity and amount after settlement, which
            // is why this loop runs after dealDiff.
            DynamicObject sub = row.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("element", row.get("elemententry"));
            sub.set("subelement", row.get("subelemententry"));
            sub.set("submaterial", bill.get("material"));
            sub.set("submatverison", bill.get("matversion"));
            sub.set("subauxpty", bill.get("auxpty"));
            sub.set("subqty", row.get("qty"));
            sub.set("standardcost", price);
            sub.set("standardamt", row.get("amount"));
        }
    }

    /**
     * Groups the bills' materials by org so ElementHelper is called once per org rather than once
     * per bill.
     */
    private static Map<Long, Map<Long, Long[]>> getDefSubEles(Iterable<DynamicObject> bills) {
        Map<Long, Set<Long>> orgMats = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            orgMats.computeIfAbsent(bill.getLong("org.id"), k -> new HashSet<>(16)).add(bill.getLong("material.id"));
        }
        Map<Long, Map<Long, Long[]>> orgSubEles = new HashMap<>(16);
        orgMats.forEach((org, mats) -> orgSubEles.put(org, ElementHelper.getDefSubEles(org, mats)));
        return orgSubEles;
    }
}
