/*
 * Reuses the unit cost rules of OutlayCostsCalcUnitCostFunction for five prefixes, start, curr,
 * comp, total and end, so each row must carry the fields for all five.
 */
package kd.macc.sca.algox.report.function;

import kd.bos.algo.RowMeta;
import kd.macc.sca.algox.report.args.OutlayCostsCompNewQueryArgs;

/**
 * 费用成本对比报表（含期初、期末、累计）：按 OutlayCostsCalcUnitCostFunction 的规则计算
 * 期初、本期投入、本期完工、累计、期末的单位成本和差异合计。
 */
public class OutlayCostsCalcUnitCost2Function extends OutlayCostsCalcUnitCostFunction {

    private static final long serialVersionUID = 1L;

    public OutlayCostsCalcUnitCost2Function(RowMeta rowMeta, OutlayCostsCompNewQueryArgs args) {
        super(rowMeta, args, new String[] {"start", "curr", "comp", "total", "end"});
    }
}
