/*
 * Allocates purchase price differences that were not yet absorbed to cost objects and saves them
 * as price difference allocation bills. It first clears earlier results, then derives an out rate
 * per material from balance and usage data. Each grouped difference row is keyed by
 * material@version@aux property. Its unabsorbed amount times the rate is split among the cost
 * center@cost object pairs that used that material, in proportion to their quantity. One bill with
 * a single entry row is built per pair, and all bills are saved in one call at the end.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.PriceDiffHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 价差分配：未转入的采购价差按材料的转出比例转出，再按各成本核算对象本期领用该材料的数量分给成本核算对象，
 * 生成价差分配单（sca_pricediffalloc）
 */
public class PriceDiffAllocProcessor {

    public void allocate(CalcDataArgs args) {
        // Earlier results are cleared first so that a rerun does not leave duplicate bills beside
        // the new ones.
        PriceDiffHelper.removeAllocResult(args);
        Map<String, BigDecimal> outRates = PriceDiffHelper.calcOutRate(PriceDiffHelper.getMatBalanceData(args),
                PriceDiffHelper.getMatUseData(args));
        // A null rate map ends the run with nothing saved, but the results removed above stay
        // removed.
        if (outRates == null) {
            return;
        }
        // 材料@版本@辅助属性 -> 成本中心@成本核算对象 -> 领用数量
        Map<String, Map<String, BigDecimal>> matUses = PriceDiffHelper.getMatAllocResult(args);
        List<DynamicObject> allocs = new ArrayList<>(16);
        DataSet diffData = PriceDiffHelper.getPriceDiffGroupData(args);
        for (Row row : diffData) {
            String matKey = row.getString("materialid") + "@" + row.getString("mversionid") + "@" + row.getString("auxptyid");
            BigDecimal outRate = outRates.get(matKey);
            Map<String, BigDecimal> uses = matUses.get(matKey);
            // A material with no out rate or no usage is skipped, so its difference produces no
            // bill.
            if (outRate == null || uses == null) {
                continue;
            }
            // The summed usage of all pairs is the denominator of each share.
            BigDecimal totalQty = uses.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // A zero total would make the division below fail, so that material is skipped.
            if (totalQty.signum() == 0) {
                continue;
            }
            // Example: an unabsorbed amount of 1000 at rate 0.6 gives 600 to split.
            BigDecimal outAmt = row.getBigDecimal("nointoamt").multiply(outRate);
            for (Map.Entry<String, BigDecimal> use : uses.entrySet()) {
                // Index 0 of the usage key is the cost center and index 1 the cost object; both
                // are parsed as longs.
                String[] ccAndCo = use.getKey().split("@");
                DynamicObject alloc = BusinessDataServiceHelper.newDynamicObject("sca_pricediffalloc");
                alloc.set("org", args.getOrgId());
                alloc.set("costaccount", args.getCostAcctId());
                alloc.set("currency", args.getCurrencyId());
                alloc.set("period", args.getPeriodId());
                alloc.set("costcenter", Long.valueOf(ccAndCo[0]));
                alloc.set("costobject", Long.valueOf(ccAndCo[1]));
                alloc.set("material", row.getLong("materialid"));
                alloc.set("matversion", row.getLong("mversionid"));
                alloc.set("auxpty", row.getLong("auxptyid"));
                alloc.set("createtype", row.getString("createtype"));
                DynamicObject entry = alloc.getDynamicObjectCollection("entryentity").addNew();
                entry.set("element", row.getLong("elementid"));
                entry.set("subelement", row.getLong("subelementid"));
                // Each share is outAmt × qty / totalQty rounded half up to 2 decimals. For
                // example, 600 over quantities 1, 1, 1 gives 200.00 each, while 100 over the same
                // gives 33.33 each, which totals 99.99.
                entry.set("amount", outAmt.multiply(use.getValue()).divide(totalQty, 2, RoundingMode.HALF_UP));
                allocs.add(alloc);
            }
        }
        SaveServiceHelper.save(allocs.toArray(new DynamicObject[0]));
    }
}
