/*
 * Rebuilds the period's semi-finished structure trees (sca_halfprdhide) from the period's
 * structure bills (sca_halfprdstructure), but only when pre-construction is enabled. Bills come
 * back flat, one row per entry, and are grouped by bill id and indexed by org@cost account@storage
 * org@product. Old trees of those products are deleted. Each bill is then expanded depth first by
 * expand, which descends into a child material's own bill and multiplies quantity, amount and
 * coefficient down the path. Leaf flags are set afterwards from tree path prefixes, and all trees
 * are saved in one call.
 */
package kd.macc.sca.algox.costrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按本期半成品结构单（用户可修改）重建本期预制件维护（半成品结构树）：
 * 第一层为 产品@子物料（非材料子要素为 产品@0），金额系数=金额/合计金额；
 * 子物料本身有结构单时逐层展开，单位用量、金额和金额系数按上层相乘。
 */
public class BopHalfprdStructureEngine {

    /**
     * Entry fields are aliased flat, so each returned row carries the head values plus one entry's
     * values.
     */
    private static final String FIELDS = "id,org.id org,costaccount.id costaccount,prdorg.id prdorg,currency.id currency,"
            + "material.id material,materialversion.id materialversion,auxprop.id auxprop,storageorgunit.id storageorgunit,"
            + "totalamount,entryentity.element.id element,entryentity.subelement.id subelement,"
            + "entryentity.subelement.type subelementtype,entryentity.submaterial.id submaterial,"
            + "entryentity.submaterialversion.id submaterialversion,entryentity.submaterialauxprop.id submaterialauxprop,"
            + "entryentity.isunabsorb isunabsorb,entryentity.qty qty,entryentity.amount amount";

    public void genBopHalfprdStructure(CostRecoveryParams crParams) {
        if (!crParams.isUsePreConstr()) {
            return;
        }
        QFilter filter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
        filter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
        // A manufacturing org id of 0 means no filter on the production org.
        if (crParams.getManuOrgId() != 0L) {
            filter.and("prdorg.id", "=", crParams.getManuOrgId());
        }
        filter.and("period.id", "=", crParams.getPeriodId());
        // 结构单：单据id -> 分录行；组织@核算体系@库存组织@物料 -> 单据id
        Map<Long, List<DynamicObject>> bills = new LinkedHashMap<>();
        Map<String, Long> billByMat = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_halfprdstructure", FIELDS, new QFilter[]{filter})) {
            bills.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row);
            // If two bills share the same key, the one returned later replaces the earlier in this
            // index.
            billByMat.put(matKey(row, row.getLong("material")), row.getLong("id"));
        }
        if (bills.isEmpty()) {
            return;
        }
        Set<Long> materialIds = new HashSet<>();
        for (List<DynamicObject> rows : bills.values()) {
            materialIds.add(rows.get(0).getLong("material"));
        }
        // The same filter plus the product ids limits the delete to trees of this period that are
        // about to be rebuilt.
        DeleteServiceHelper.delete("sca_halfprdhide", new QFilter[]{filter, new QFilter("material.id", "in", materialIds)});
        List<DynamicObject> hides = new ArrayList<>();
        for (List<DynamicObject> rows : bills.values()) {
            DynamicObject head = rows.get(0);
            DynamicObject hide = BusinessDataServiceHelper.newDynamicObject("sca_halfprdhide");
            hide.set("billno", ID.genStringId());
            hide.set("billstatus", "C");
            for (String f : new String[]{"org", "costaccount", "prdorg", "currency", "material", "materialversion", "auxprop", "storageorgunit"}) {
                // Head values are taken from the first row, since every flat row repeats them.
                hide.set(f + "_id", head.getLong(f));
            }
            hide.set("period_id", crParams.getPeriodId());
            hide.set("totalamount", head.getBigDecimal("totalamount"));
            DynamicObjectCollection entries = hide.getDynamicObjectCollection("entryentity");
            // The path set holds the materials on the current descent chain, starting with the
            // product. This stops a material that contains itself, directly or through others,
            // from being expanded again.
            Set<Long> path = new HashSet<>();
            path.add(head.getLong("material"));
            // At the top level the quantity factor and coefficient are 1, and a null parent amount
            // makes expand take amounts straight from the bill.
            expand(entries, rows, String.valueOf(head.getLong("material")), 1, BigDecimal.ONE, null, BigDecimal.ONE, bills, billByMat, path);
            for (DynamicObject entry : entries) {
                String prefix = entry.getString("treepath") + "@";
                boolean leaf = true;
                for (DynamicObject other : entries) {
                    // An entry is a leaf when no other path starts with its path plus "@". For
                    // example, 10@20 is not a leaf while 10@20@30 exists.
                    leaf &= !other.getString("treepath").startsWith(prefix);
                }
                entry.set("isleaf", leaf ? "1" : "0");
            }
            // A tree with no entries is not saved.
            if (!entries.isEmpty()) {
                hides.add(hide);
            }
        }
        SaveServiceHelper.save(hides.toArray(new DynamicObject[0]));
    }

    /**
     * Appends one entry per bill row and recurses into any child material that has its own bill,
     * carrying the products of quantity, amount and coefficient along the path.
     */
    private void expand(DynamicObjectCollection entries, List<DynamicObject> rows, String parentPath, int level, BigDecimal parentQty,
                        BigDecimal parentAmt, BigDecimal parentCoeff, Map<Long, List<DynamicObject>> bills, Map<String, Long> billByMat, Set<Long> path) {
        // The total amount is read from the first row, since all rows of a bill repeat the head
        // value.
        BigDecimal total = rows.get(0).getBigDecimal("totalamount");
        for (DynamicObject row : rows) {
            long subMat = row.getLong("submaterial");
            // Only subelement type 001 with a non-zero submaterial counts as a material. Other
            // rows get path segment 0 and are never expanded.
            boolean isMat = "001".equals(row.getString("subelementtype")) && subMat != 0L;
            // The coefficient is amount / total at 10 decimals, and 0 when the total is null or
            // zero. For example, 30 / 120 gives 0.25.
            BigDecimal coeff = total == null || total.signum() == 0 ? BigDecimal.ZERO
                    : row.getBigDecimal("amount").divide(total, 10, RoundingMode.HALF_UP);
            DynamicObject entry = entries.addNew();
            String treePath = parentPath + "@" + (isMat ? subMat : 0L);
            // The entry is already added, so seq numbers from 1 in depth-first order.
            entry.set("seq", entries.size());
            entry.set("level", level);
            entry.set("treepath", treePath);
            entry.set("element_id", row.getLong("element"));
            entry.set("subelement_id", row.getLong("subelement"));
            entry.set("submaterial_id", subMat);
            entry.set("submaterialversion_id", row.getLong("submaterialversion"));
            entry.set("submaterialauxprop_id", row.getLong("submaterialauxprop"));
            entry.set("isunabsorb", row.getString("isunabsorb"));
            // Example: a product using 2 of a child whose own bill row has qty 3 gets 6 on the
            // nested entry.
            entry.set("qty", parentQty.multiply(row.getBigDecimal("qty")).setScale(10, RoundingMode.HALF_UP));
            entry.set("amountcoeff", parentCoeff.multiply(coeff).setScale(10, RoundingMode.HALF_UP));
            // 单位金额：第一层取结构单金额，下层按上层金额×本层金额系数
            BigDecimal amount = parentAmt == null ? row.getBigDecimal("amount") : parentAmt.multiply(coeff);
            // Example: a parent amount of 40 with a child row coefficient of 0.25 gives 10.
            entry.set("amount", amount.setScale(10, RoundingMode.HALF_UP));
            Long subBill = isMat ? billByMat.get(matKey(row, subMat)) : null;
            // path.add returns false when the material is already on the chain, which ends the
            // recursion for a cycle.
            if (subBill != null && path.add(subMat)) {
                expand(entries, bills.get(subBill), treePath, level + 1, parentQty.multiply(row.getBigDecimal("qty")),
                        amount, parentCoeff.multiply(coeff), bills, billByMat, path);
                // Removing the material after returning lets it be expanded again under another
                // branch.
                path.remove(subMat);
            }
        }
    }

    /**
     * A child bill is looked up with the parent row's org, cost account and storage org, so only
     * bills sharing those three are expanded.
     */
    private static String matKey(DynamicObject row, long materialId) {
        return row.getLong("org") + "@" + row.getLong("costaccount") + "@" + row.getLong("storageorgunit") + "@" + materialId;
    }
}
