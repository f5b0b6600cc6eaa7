/*
 * Splits a group's finished-goods rows across inventory organizations in proportion to each
 * organization's productQty. reduce buffers the group and passes it through unchanged when it has
 * one row or one organization; otherwise it hands the group to conversionDetail. conversionDetail
 * gets ratios from getCostobjectAllocRadio and keeps only one organization's rows via
 * getAllocRowxs. It copies each of those rows once per organization with scaled quantity and
 * amount, and puts the rounding remainder on the copy with the largest amount. Output rows keep
 * the input row layout.
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 按存货组织分配完工数量和金额的函数
 *
 */
public class ScaCalcFinishConvFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * 金额小数精度
     */
    private int amtScale;

    public ScaCalcFinishConvFunction(int amtScale) {
        this.amtScale = amtScale;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows are copies of input rows, so the result meta is the source meta.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> listRows = Lists.newArrayList();

        for (RowX row : iterable) {
            listRows.add(row);//无排序，先循环集合，添加到ArrayList集合的尾部
        }

        // A single row, or an empty group, has nothing to split.
        if (listRows.size() <= 1) {
            collectRow(listRows, collector);
            return;
        }
        //存货组织invOrgId -> 产量productQty
        Map<Long, BigDecimal> costObjectStCostMap = Maps.newHashMapWithExpectedSize(2);
        // Only the first row seen for each organization sets its productQty; later rows of the
        // same organization are ignored here.
        for (RowX rowx : listRows) {
            Long invOrgId = rowx.getLong(sourceRowMeta.getFieldIndex("invOrgId"));
            if (!costObjectStCostMap.containsKey(invOrgId)) {
                costObjectStCostMap.put(invOrgId, BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("productQty"))));
            }
        }
        // With a single organization the ratio would be 1, so rows pass through unchanged.
        if (costObjectStCostMap.size() <= 1) {
            collectRow(listRows, collector);
            return;
        }
        // Rows of the organizations not chosen by getAllocRowxs are not emitted; only the split
        // copies are.
        List<RowX> colloctorRowx = conversionDetail(listRows, costObjectStCostMap);
        for (RowX rowx : colloctorRowx) {
            collector.collect(rowx);
        }
    }


    private List<RowX> conversionDetail(List<RowX> listRows, Map<Long, BigDecimal> costObjectStCostMap) {
        int finQtyIndex = sourceRowMeta.getFieldIndex("finishQty");
        int finAmtIndex = sourceRowMeta.getFieldIndex("finishAmount");
        //不同存货组织的占比
        Map<Long, BigDecimal> costobjectAllocRadioMap = getCostobjectAllocRadio(costObjectStCostMap);
        List<RowX> allocRowXs = getAllocRowxs(listRows, costobjectAllocRadioMap);

        List<RowX> colloctorRowx = Lists.newArrayList();

        for (RowX rowx : allocRowXs) {
            RowX maxRow = null;
            // qtyDiff and amtDiff start at the row's full values and lose each rounded share,
            // leaving the rounding remainder.
            BigDecimal qtyDiff = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(finQtyIndex));
            BigDecimal amtDiff = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(finAmtIndex));
            Integer subMatUnitPrecision = rowx.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                // Quantity shares are rounded to the material unit precision, or to 10 places when
                // it is missing.
                subMatUnitPrecision = 10;
            }
            //按不同存货组织的占比拆分
            for (Map.Entry<Long, BigDecimal> entry : costobjectAllocRadioMap.entrySet()) {
                RowX targetRow = rowx.copy();
                BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(targetRow.getBigDecimal(finQtyIndex));
                BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(targetRow.getBigDecimal(finAmtIndex));
                amt = amt.multiply(entry.getValue()).setScale(this.amtScale, RoundingMode.HALF_UP);
                qty = qty.multiply(entry.getValue()).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                qtyDiff = qtyDiff.subtract(qty);
                amtDiff = amtDiff.subtract(amt);
                // The strict comparison keeps the earlier copy on ties, so maxRow is the first
                // copy with the largest amount and receives the remainder.
                if (maxRow == null || maxRow.getBigDecimal(finAmtIndex).compareTo(amt) < 0) {
                    maxRow = targetRow;
                }
                targetRow.set(sourceRowMeta.getFieldIndex("invOrgId"), entry.getKey());
                // productQty keeps this organization's own received quantity, which the caller
                // sums per organization.
                targetRow.set(sourceRowMeta.getFieldIndex("productQty"), costObjectStCostMap.get(entry.getKey()));
                targetRow.set(finQtyIndex, qty);
                targetRow.set(finAmtIndex, amt);
                colloctorRowx.add(targetRow);
            }
            //尾差计入金额最大的行
            if (qtyDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
                maxRow.set(finQtyIndex, maxRow.getBigDecimal(finQtyIndex).add(qtyDiff));
            }

            if (amtDiff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
                maxRow.set(finAmtIndex, maxRow.getBigDecimal(finAmtIndex).add(amtDiff));
            }
        }
        return colloctorRowx;
    }


    //只取占比集合中最后遍历到的存货组织的行进行分配
    private List<RowX> getAllocRowxs(List<RowX> rowXList, Map<Long, BigDecimal> costobjectAllocRadioMap) {
        // The source organization is the key visited last when iterating the ratio map, which is a
        // HashMap, so the choice follows hash order rather than row order.
        Long invId = 0L;
        for (Long entryId : costobjectAllocRadioMap.keySet()) {
            invId = entryId;
        }
        List<RowX> allocRowXs = Lists.newArrayList();
        for (RowX rowx : rowXList) {
            Long invOrgId = rowx.getLong(sourceRowMeta.getFieldIndex("invOrgId"));
            if (invId.equals(invOrgId)) {
                allocRowXs.add(rowx);
            }
        }
        return allocRowXs;
    }

    /**
     * 计算不同存货组织的占比
     *
     * @param costObjectCostMap 存货组织 -> 产量
     * @return 存货组织 -> 占比
     */
    private Map<Long, BigDecimal> getCostobjectAllocRadio(Map<Long, BigDecimal> costObjectCostMap) {
        Map<Long, BigDecimal> costobjectAllocRadioMap = Maps.newHashMapWithExpectedSize(16);
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxValue = null;
        //合计各存货组织的产量
        for (Map.Entry<Long, BigDecimal> entry : costObjectCostMap.entrySet()) {
            totalQty = totalQty.add(entry.getValue());
            if (maxValue == null || maxValue.compareTo(entry.getValue().abs()) < 0) {
                maxValue = entry.getValue().abs();//取绝对值最大的
            }
        }
        // When quantities cancel out, e.g. 5 and -5, the largest absolute value 5 becomes the
        // divisor, giving ratios 1 and -1.
        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
            totalQty = maxValue;

            // If every quantity is zero, each organization gets an equal share of 1 divided by the
            // organization count, e.g. 0.3333333333 for three.
            if (totalQty == null || totalQty.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(costObjectCostMap.size()), 10, RoundingMode.HALF_UP);
                for (Map.Entry<Long, BigDecimal> entry : costObjectCostMap.entrySet()) {
                    costobjectAllocRadioMap.put(entry.getKey(), radio);
                }
                return costobjectAllocRadioMap;
            }
        }
        //计算不同存货组织的占比
        for (Map.Entry<Long, BigDecimal> entry : costObjectCostMap.entrySet()) {
            costobjectAllocRadioMap.put(entry.getKey(), entry.getValue().divide(totalQty, 10, RoundingMode.HALF_UP));
        }
        return costobjectAllocRadioMap;
    }

    /**
     * Emits rows unchanged, for groups that need no split.
     */
    private void collectRow(List<RowX> listRows, Collector collector) {
        for (RowX row : listRows) {
            collector.collect(row);
        }
    }

}
