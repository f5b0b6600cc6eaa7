/*
 * Recomputes unitQty and amountCoeff for one structure line across organizations. Input rows are
 * grouped by organization. calc() works out a pair for every organization, recursing into source
 * organizations first and caching results in done. The pair is written to each organization's
 * first row only. All input rows are then emitted in input order.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * 按同一结构行跨组织加权：调入组织的单位用量与金额系数 = (自身实际 + Σ来源组织调入数量/金额 × 来源组织的单位用量/金额系数)
 * / (自身产品数量/金额 + Σ调入数量/金额)。来源组织先算（连环调拨），只改 unitQty、amountCoeff。
 * relation：调入组织@物料@版本@辅助属性 -> {调出组织 -> [数量, 金额]}。
 */
public class CostRecoveryTransCalcFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    private final Map<String, Map<Long, BigDecimal[]>> relation;

    private final String orgKey;

    public CostRecoveryTransCalcFunction(RowMeta srcMeta, Map<String, Map<Long, BigDecimal[]>> relation, boolean isPursIn) {
        this.srcMeta = srcMeta;
        this.relation = relation;
        this.orgKey = isPursIn ? "calOrgId" : "invOrgId";
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<Long, RowX> orgRow = new LinkedHashMap<>();
        List<RowX> rows = new ArrayList<>();
        String matKey = null;
        for (RowX row : iterable) {
            // Only the first row per organization is read and updated; later rows of that
            // organization pass through unchanged.
            orgRow.putIfAbsent(lng(row, orgKey), row);
            matKey = matKey(row);
            rows.add(row);
        }
        Map<Long, BigDecimal[]> done = new HashMap<>();
        // done is shared across these calls, so a source that serves several receivers is computed
        // once.
        for (Long org : orgRow.keySet()) {
            calc(org, matKey, orgRow, done, new HashSet<>());
        }
        for (Map.Entry<Long, RowX> entry : orgRow.entrySet()) {
            // Never null: a top-level calc() call starts with an empty visiting set and so always
            // stores a result for its organization.
            BigDecimal[] v = done.get(entry.getKey());
            set(entry.getValue(), "unitQty", v[0]);
            set(entry.getValue(), "amountCoeff", v[1]);
        }
        for (RowX row : rows) {
            collector.collect(row);
        }
    }

    /** 返回组织的 [单位用量, 金额系数]，环路上的组织取其自身值 */
    private BigDecimal[] calc(Long org, String matKey, Map<Long, RowX> orgRow, Map<Long, BigDecimal[]> done, Set<Long> visiting) {
        if (done.containsKey(org)) {
            return done.get(org);
        }
        RowX row = orgRow.get(org);
        // An organization with no row in the group contributes zero rates.
        BigDecimal unitQty = row == null ? BigDecimal.ZERO : dec(row, "unitQty");
        BigDecimal coeff = row == null ? BigDecimal.ZERO : dec(row, "amountCoeff");
        // Cycle break: an organization already on the recursion path returns its stored values
        // unweighted and is not cached.
        if (!visiting.add(org)) {
            return new BigDecimal[]{unitQty, coeff};
        }
        // Own figures enter the weighting only when isFlagEquation is 1; otherwise the rate comes
        // from the sources alone.
        boolean own = row != null && integer(row, "isFlagEquation") == 1;
        BigDecimal proQty = own ? dec(row, "proActQty") : BigDecimal.ZERO;
        BigDecimal proAmt = own ? dec(row, "proActAmt") : BigDecimal.ZERO;
        BigDecimal qtySum = unitQty.multiply(proQty);
        BigDecimal amtSum = coeff.multiply(proAmt);
        Map<Long, BigDecimal[]> sources = relation.get(org + "@" + matKey);
        if (sources != null) {
            for (Map.Entry<Long, BigDecimal[]> src : sources.entrySet()) {
                BigDecimal[] srcVal = calc(src.getKey(), matKey, orgRow, done, visiting);
                // A null quantity or amount in the relation counts as zero.
                BigDecimal qty = src.getValue()[0] == null ? BigDecimal.ZERO : src.getValue()[0];
                BigDecimal amt = src.getValue()[1] == null ? BigDecimal.ZERO : src.getValue()[1];
                qtySum = qtySum.add(qty.multiply(srcVal[0]));
                amtSum = amtSum.add(amt.multiply(srcVal[1]));
                proQty = proQty.add(qty);
                proAmt = proAmt.add(amt);
            }
            // Example: own 100 units at rate 2 plus a transfer of 50 units at source rate 4 gives
            // (200 + 200) / 150, about 2.67. A zero denominator keeps the stored value.
            unitQty = proQty.signum() == 0 ? unitQty : div(qtySum, proQty);
            coeff = proAmt.signum() == 0 ? coeff : div(amtSum, proAmt);
        }
        BigDecimal[] result = {unitQty, coeff};
        done.put(org, result);
        return result;
    }
}
