/*
 * Sets two flags on every row of a group for the weighted calculation and emits each row once.
 * Rows are first split by organization: calOrgId for purchases, invOrgId for transfers.
 * isFlagEquation is decided once per organization: it is 1 when any of that organization's rows
 * has a nonzero proActQty or proActAmt. isLeaf is decided per row, by comparing the row's treepath
 * with the other rows of the same organization.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * 设置加权计算标记：isLeaf=1 表示该行路径下没有更深的路径；isFlagEquation=1 表示该组织本身有产品
 * 数量或金额（自身结构参与调入调出的加权平均），为0时只按来源组织的结构计算。
 */
public class CostRecoveryFlagEquationFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    private final String orgKey;

    public CostRecoveryFlagEquationFunction(RowMeta srcMeta, boolean isPursIn) {
        this.srcMeta = srcMeta;
        this.orgKey = isPursIn ? "calOrgId" : "invOrgId";
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<Long, List<RowX>> orgRows = new LinkedHashMap<>();
        for (RowX row : iterable) {
            // The LinkedHashMap keeps organizations in the order they first appear, and the output
            // follows that order.
            orgRows.computeIfAbsent(lng(row, orgKey), k -> new ArrayList<>()).add(row);
        }
        for (List<RowX> rows : orgRows.values()) {
            boolean own = false;
            for (RowX row : rows) {
                own |= dec(row, "proActQty").compareTo(BigDecimal.ZERO) != 0 || dec(row, "proActAmt").compareTo(BigDecimal.ZERO) != 0;
            }
            for (RowX row : rows) {
                // Appending '@' limits the match to deeper paths. For path 10@20, the path
                // 10@20@30 makes the row a non-leaf, but 10@200 does not.
                String prefix = str(row, "treepath") + "@";
                boolean leaf = true;
                for (RowX other : rows) {
                    String path = str(other, "treepath");
                    if (path != null && path.startsWith(prefix)) {
                        leaf = false;
                        break;
                    }
                }
                set(row, "isLeaf", leaf ? 1 : 0);
                set(row, "isFlagEquation", own ? 1 : 0);
                collector.collect(row);
            }
        }
    }
}
