package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BigDecimalUtils {

    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 尾差处理: makes the amounts of the rows add up to the total (rounded to scale) by putting the
     * whole difference on one row, the one with the largest amount; among equal amounts the row
     * with the highest seq takes it. Example: a total of 100.00 over three rows of 33.33 makes
     * the last row 33.34.
     */
    public static void dealDiff(DynamicObjectCollection rows, String seqField, String amtField, BigDecimal total,
            int scale) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        DynamicObject tailRow = null;
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // A null amount counts as zero in the sum and when choosing the tail row, but it stays
            // null unless that row takes the difference.
            BigDecimal amt = getBigDecimalOrZero(row.getBigDecimal(amtField));
            sum = sum.add(amt);
            if (tailRow == null) {
                tailRow = row;
                continue;
            }
            int cmp = amt.compareTo(getBigDecimalOrZero(tailRow.getBigDecimal(amtField)));
            // Because seq is compared with >=, a later row with an equal amount and an equal seq
            // also takes over, so a tie goes to the last such row iterated.
            if (cmp > 0 || (cmp == 0 && row.getInt(seqField) >= tailRow.getInt(seqField))) {
                tailRow = row;
            }
        }
        // Only the total is rounded and the row amounts are summed unrounded, e.g. a total of
        // 100.005 at scale 2 gives a target of 100.01.
        BigDecimal diff = getBigDecimalOrZero(total).setScale(scale, RoundingMode.HALF_UP).subtract(sum);
        if (diff.signum() != 0) {
            tailRow.set(amtField, getBigDecimalOrZero(tailRow.getBigDecimal(amtField)).add(diff));
        }
    }
}
