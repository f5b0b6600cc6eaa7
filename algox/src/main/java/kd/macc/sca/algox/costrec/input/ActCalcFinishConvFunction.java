/*
 * Splits one group's finish quantity and amount across the inventory organizations that received
 * the output. Rows pass through unchanged when the group has a single inventory organization or
 * any null finishQty. Otherwise only the rows of the first organization seen are split. Each such
 * row is copied once per organization, weighted by that organization's share of productQty, and
 * given that organization's invOrgId, productQty and sourcebillentry. The rows of the other
 * organizations are not emitted.
 */
package kd.macc.sca.algox.costrec.input;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 按入库库存组织折算完工数量和金额（按 计算结果+成本对象+子要素 分组）：
 * 多个库存组织时，完工明细按各库存组织入库数量占比拆分，尾差计入金额最大的行；
 * 拆分行保留所属库存组织自己的入库数量（productQty）和来源分录（sourcebillentry）。
 */
public class ActCalcFinishConvFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final int amtScale;

    public ActCalcFinishConvFunction(int amtScale) {
        this.amtScale = amtScale;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int invIdx = sourceRowMeta.getFieldIndex("invOrgId");
        int qtyIdx = sourceRowMeta.getFieldIndex("finishQty");
        int amtIdx = sourceRowMeta.getFieldIndex("finishAmount");
        int proQtyIdx = sourceRowMeta.getFieldIndex("productQty");
        int entryIdx = sourceRowMeta.getFieldIndex("sourcebillentry");
        List<RowX> rows = new ArrayList<>();
        // 库存组织 -> 该组织的第一行（入库数量、来源分录）
        Map<Object, RowX> invRows = new LinkedHashMap<>();
        boolean hasNullQty = false;
        for (RowX row : iterable) {
            rows.add(row);
            // Keyed by the raw invOrgId value. The first row per organization supplies the
            // productQty and sourcebillentry used for every split.
            invRows.putIfAbsent(row.get(invIdx), row);
            hasNullQty |= row.get(qtyIdx) == null;
        }
        if (invRows.size() <= 1 || hasNullQty) {
            for (RowX row : rows) {
                collector.collect(row);
            }
            return;
        }
        // Adds one productQty per organization. For example, 30 and 70 give a total of 100 and
        // ratios of 0.3 and 0.7.
        BigDecimal total = BigDecimal.ZERO;
        for (RowX row : invRows.values()) {
            total = total.add(zero(row.getBigDecimal(proQtyIdx)));
        }
        // A negative index is treated as no precision field, and quantities then round to 10
        // places.
        int precIdx = sourceRowMeta.getFieldIndex("subMatUnitPrecision", false);
        // 各组织的行是同一批完工明细，取第一个组织的行拆分
        Object baseInv = invRows.keySet().iterator().next();
        for (RowX row : rows) {
            if (!baseInv.equals(row.get(invIdx))) {
                continue;
            }
            Object prec = precIdx < 0 ? null : row.get(precIdx);
            int qtyScale = prec == null ? 10 : ((Number) prec).intValue();
            BigDecimal qtyDiff = zero(row.getBigDecimal(qtyIdx));
            BigDecimal amtDiff = zero(row.getBigDecimal(amtIdx));
            RowX maxRow = null;
            List<RowX> targets = new ArrayList<>();
            for (RowX invRow : invRows.values()) {
                // With a zero total, every organization gets an equal share, for example
                // 0.3333333333 each for three organizations.
                BigDecimal ratio = total.signum() == 0 ? BigDecimal.ONE.divide(BigDecimal.valueOf(invRows.size()), 10, RoundingMode.HALF_UP)
                        : zero(invRow.getBigDecimal(proQtyIdx)).divide(total, 10, RoundingMode.HALF_UP);
                // copy() keeps every other field of the detail row, so the splits differ only in
                // the five fields set below.
                RowX target = row.copy();
                BigDecimal qty = zero(row.getBigDecimal(qtyIdx)).multiply(ratio).setScale(qtyScale, RoundingMode.HALF_UP);
                BigDecimal amt = zero(row.getBigDecimal(amtIdx)).multiply(ratio).setScale(amtScale, RoundingMode.HALF_UP);
                qtyDiff = qtyDiff.subtract(qty);
                amtDiff = amtDiff.subtract(amt);
                target.set(invIdx, invRow.get(invIdx));
                target.set(proQtyIdx, invRow.get(proQtyIdx));
                target.set(entryIdx, invRow.get(entryIdx));
                target.set(qtyIdx, qty);
                target.set(amtIdx, amt);
                // The strict comparison keeps the earliest row on ties, so an equal split puts the
                // rounding remainder on the first organization.
                if (maxRow == null || maxRow.getBigDecimal(amtIdx).compareTo(amt) < 0) {
                    maxRow = target;
                }
                targets.add(target);
            }
            // Example: 100.00 split three ways gives 33.33 each and leaves 0.01. That makes the
            // first split 33.34, so the splits add back to the original amount.
            maxRow.set(qtyIdx, maxRow.getBigDecimal(qtyIdx).add(qtyDiff));
            maxRow.set(amtIdx, maxRow.getBigDecimal(amtIdx).add(amtDiff));
            for (RowX target : targets) {
                collector.collect(target);
            }
        }
    }

    /**
     * Treats a missing figure as zero in sums and products.
     */
    private static BigDecimal zero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
