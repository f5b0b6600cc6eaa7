/*
 * Gives each receiving organization the structure of every organization that ships it the same
 * material, directly or through a chain. All input rows are emitted first. Then each source
 * organization's rows are copied to every organization that receivers() reaches, skipping
 * structures the receiver already holds. A copy keeps the structure and zeroes its quantity,
 * amount and rate fields. Its product fields come from the receiver's first row, or are zero when
 * the receiver has no row in the group. orgKeys grows as copies are made, so a structure reaching
 * one receiver from two sources is added once.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
 * 合并结构：调出组织的结构行复制到（逐级）调入组织中该组织没有的结构上，金额数量置0，
 * 产品数量取调入组织自己的，使调入组织拥有完整结构以便加权计算。
 * outOrgMap：调出组织@物料@版本@辅助属性 -> 调入组织集合；组织字段采购时为 calOrgId，调拨时为 invOrgId。
 */
public class CostRecoveryStructMergeFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Cleared on every copy, so a copied structure carries no figures of the shipping
     * organization.
     */
    private static final String[] ZERO_FIELDS = {"preQty", "preAmount", "finQty", "finAmount", "transInQty", "transInAmt",
            "pursInQty", "pursInAmt", "actQtyForFinish", "actAmountForFinish", "actQtyForTrans", "actAmountForTrans",
            "actQtyForPurs", "actAmountForPurs", "unitQty", "unitAmt", "amountCoeff"};

    /**
     * Product-level figures copied from the receiver's first row, so each copy shows the
     * receiver's own product quantity and amount.
     */
    private static final String[] PRODUCT_FIELDS = {"preProQty", "proQty", "proTransInQty", "proTransInAmt",
            "proPursInQty", "proPursInAmt", "proActQty", "proActAmt"};

    private final Map<String, Set<Long>> outOrgMap;

    private final String orgKey;

    public CostRecoveryStructMergeFunction(RowMeta srcMeta, Map<String, Set<Long>> outOrgMap, boolean isPursIn) {
        this.srcMeta = srcMeta;
        this.outOrgMap = outOrgMap;
        this.orgKey = isPursIn ? "calOrgId" : "invOrgId";
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<Long, List<RowX>> orgRows = new LinkedHashMap<>();
        Map<Long, Set<String>> orgKeys = new HashMap<>();
        String matKey = null;
        for (RowX row : iterable) {
            long org = lng(row, orgKey);
            orgRows.computeIfAbsent(org, k -> new ArrayList<>()).add(row);
            orgKeys.computeIfAbsent(org, k -> new HashSet<>()).add(structKey(row));
            // Overwritten on each row, so all rows of the group must share material, version and
            // aux property for the outOrgMap lookups.
            matKey = matKey(row);
            collector.collect(row);
        }
        // Iterates a snapshot of the original organizations. Copies are never put into orgRows, so
        // a copy is never used as a source again.
        for (Map.Entry<Long, List<RowX>> entry : new ArrayList<>(orgRows.entrySet())) {
            List<RowX> srcRows = new ArrayList<>(entry.getValue());
            for (Long inOrg : receivers(entry.getKey(), matKey)) {
                // A receiver with no rows in this group gets zero product fields on its copies.
                RowX inRow = orgRows.containsKey(inOrg) ? orgRows.get(inOrg).get(0) : null;
                Set<String> keys = orgKeys.computeIfAbsent(inOrg, k -> new HashSet<>());
                for (RowX src : srcRows) {
                    // Set.add returns false for a structure already present, whether it is the
                    // receiver's own row or an earlier copy.
                    if (!keys.add(structKey(src))) {
                        continue;
                    }
                    RowX copy = src.copy();
                    set(copy, orgKey, inOrg);
                    for (String f : ZERO_FIELDS) {
                        set(copy, f, BigDecimal.ZERO);
                    }
                    for (String f : PRODUCT_FIELDS) {
                        set(copy, f, inRow == null ? BigDecimal.ZERO : dec(inRow, f));
                    }
                    collector.collect(copy);
                }
            }
        }
    }

    /** 逐级取调入组织（不含自己） */
    private Set<Long> receivers(Long outOrg, String matKey) {
        // Breadth-first walk over outOrgMap. With A→{B} and B→{C}, the result for A is {B, C}.
        // result.add stops cycles from looping, and the starting organization is never added.
        Set<Long> result = new HashSet<>();
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(outOrg);
        while (!todo.isEmpty()) {
            Set<Long> ins = outOrgMap.get(todo.poll() + "@" + matKey);
            if (ins == null) {
                continue;
            }
            for (Long in : ins) {
                if (in != null && !in.equals(outOrg) && result.add(in)) {
                    todo.add(in);
                }
            }
        }
        return result;
    }

    /**
     * Identifies a structure line independently of its organization: level, path, component,
     * version, aux property, element, sub-element and isUnAbsorbd, joined with '@'.
     */
    private String structKey(RowX row) {
        return integer(row, "level") + "@" + str(row, "treepath") + "@" + lng(row, "subMaterialId") + "@"
                + lng(row, "subMertialVerId") + "@" + lng(row, "subMerialAuxPropId") + "@" + lng(row, "elementId") + "@"
                + lng(row, "subElementId") + "@" + str(row, "isUnAbsorbd");
    }
}
