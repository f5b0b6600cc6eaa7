/*
 * Works out, for each cost center and cost object group, the unabsorbed manufacturing overhead of
 * every sub-element and writes it to two places. reduce folds the group's rows into two sums per
 * sub-element. It first rewrites the unabsorbed entries of the matching calculation result bills
 * from the sum that leaves out type 3 rows. Then, only if the full sum still holds a non-zero
 * sub-element, it saves one difference bill and emits that bill's primary key. Both writes take
 * org, cost book and period from the shared args.
 */
package kd.macc.sca.algox.wip.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 未吸收费用：每个成本中心、成本核算对象的子要素，分配的制造费用（type 1）- 吸收的制造费用（type 2）
 * - 已生成凭证的未吸收差异（type 3），不为零时生成未吸收差异单（sca_unabsorbdiff，差异类型 4）；
 * 计算结果单的未吸收分录写入分配 - 吸收
 */
public class MfgUnAbsorbFeeCalcFunction extends AbstractCalcFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public String[] getGroupFields() {
        // Each reduce call gets the rows of one cost center and cost object pair, which is why the
        // values read from the last row can stand for the whole group.
        return new String[] { "costcenter", "costobject" };
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // TreeMaps keep sub-elements in ascending id order, so difference bill entries come out
        // sorted.
        Map<Long, BigDecimal> unAbsorbAmts = new TreeMap<>();
        Map<Long, BigDecimal> currAmts = new TreeMap<>();
        Object costCenter = null;
        Object costObject = null;
        for (RowX row : rows) {
            costCenter = get(row, "costcenter");
            costObject = get(row, "costobject");
            BigDecimal amount = getBigDecimal(row, "amount");
            String type = String.valueOf(get(row, "type"));
            // Type 1 adds and every other type subtracts. For example, type 1 of 100, type 2 of 70
            // and type 3 of 20 on one sub-element give 10 in unAbsorbAmts and 30 in currAmts.
            if (!"1".equals(type)) {
                amount = amount.negate();
            }
            unAbsorbAmts.merge(getLong(row, "subelement"), amount, BigDecimal::add);
            if (!"3".equals(type)) {
                currAmts.merge(getLong(row, "subelement"), amount, BigDecimal::add);
            }
        }
        // Zero sums are dropped, so no bill gets a zero entry and a fully balanced group produces
        // no difference bill.
        unAbsorbAmts.values().removeIf(amount -> amount.signum() == 0);
        currAmts.values().removeIf(amount -> amount.signum() == 0);
        // Runs before the empty check, so result bills are rewritten even when no difference bill
        // follows.
        saveCalcResultUnAbsorb(costObject, currAmts);
        if (unAbsorbAmts.isEmpty()) {
            return;
        }
        DynamicObject diff = BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff");
        diff.set("billno", "UD-" + costCenter + "-" + costObject);
        diff.set("org", args.getOrgId());
        diff.set("costaccount", args.getCostAcctId());
        diff.set("period", args.getPeriodId());
        diff.set("currency", args.getCurrencyId());
        diff.set("costcenter", costCenter);
        diff.set("costobject", costObject);
        // Falls back to the current time when the run has no period end date.
        diff.set("bizdate", args.getEndDate() == null ? new Date() : args.getEndDate());
        diff.set("difftype", "4");
        diff.set("billstatus", "C");
        DynamicObjectCollection entrys = diff.getDynamicObjectCollection("entryentity");
        unAbsorbAmts.forEach((subElement, amount) -> {
            DynamicObject entry = entrys.addNew();
            entry.set("subelement", subElement);
            entry.set("amount", amount);
        });
        SaveServiceHelper.save(new DynamicObject[] { diff });
        // Only groups that saved a difference bill emit a row, and that row holds just the bill's
        // primary key.
        collector.collect(new RowX(new Object[] { diff.getPkValue() }));
    }

    /**
     * 计算结果单的未吸收分录：本期未吸收（分配 - 吸收，含已生成凭证的差异单部分）全部作为本期差异转出（汇总行 5、明细行 1）
     */
    private void saveCalcResultUnAbsorb(Object costObject, Map<Long, BigDecimal> unAbsorbAmts) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and(new QFilter("costaccount", "=", args.getCostAcctId()));
        filter.and(new QFilter("period", "=", args.getPeriodId()));
        filter.and(new QFilter("costobject", "=", costObject));
        // Matches result bills by org, cost book, period and cost object only, so the bills of
        // every cost center carrying this cost object are rewritten.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("sca_calcresult", filter.toArray(), null, -1);
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("sca_calcresult"));
        for (DynamicObject calcResult : calcResults) {
            DynamicObjectCollection entrys = calcResult.getDynamicObjectCollection("unabsorbentry");
            // Old unabsorbed entries are cleared first, so a rerun replaces them instead of
            // appending, and an empty map leaves the bills with none.
            entrys.clear();
            unAbsorbAmts.forEach((subElement, amount) -> {
                // Each sub-element yields two entries with the same amount in all three amount
                // fields, first type 5 and then type 1.
                for (String type : new String[] { "5", "1" }) {
                    DynamicObject entry = entrys.addNew();
                    entry.set("mfgtype", type);
                    entry.set("mfgobj", costObject);
                    entry.set("mfgsubelement", subElement);
                    entry.set("mfgpdcurramt", amount);
                    entry.set("mfgpddiffamt", amount);
                    entry.set("mfgtotaldiffamt", amount);
                }
            });
        }
        SaveServiceHelper.save(calcResults);
    }
}
