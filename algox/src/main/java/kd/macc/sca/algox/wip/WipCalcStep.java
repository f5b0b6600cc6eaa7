/*
 * Names the steps of the work-in-process calculation. run builds the step's processor with its
 * function and args, then calculates. Only the two fee steps get a calculation function. The
 * others pass null, and for a null function the base processor's doCalculate returns an empty
 * result.
 */
package kd.macc.sca.algox.wip;

import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.wip.function.MfgFeeCalcFunction;
import kd.macc.sca.algox.wip.function.MfgUnAbsorbFeeCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 在产品计算的步骤，成本计算按步骤创建并执行对应的处理器
 */
public enum WipCalcStep {
    /** 制造吸收费用：资源归集 × 资源标准价目 -> 吸收费用成本单 */
    MFG_FEE,
    /** 未吸收费用：分配 - 吸收 -> 未吸收差异单 */
    MFG_UNABSORB_FEE,
    /** 完工：期初 + 本期 - 完工 = 期末 */
    MAT_FINAL,
    /** 价差分摊到完工结果 */
    PRICE_DIFF_DISPATCH,
    /** 采购价差分配 */
    PURCH_DIFF_ALLOC;

    public CalcResult run(CalcDataArgs args) {
        return create(args).calculate();
    }

    private AbstractCalcProcessor create(CalcDataArgs args) {
        switch (this) {
            case MFG_FEE:
                return new MfgFeeCalcProcessor(new MfgFeeCalcFunction(), args);
            case MFG_UNABSORB_FEE:
                return new MfgUnAbsorbFeeCalcProcessor(new MfgUnAbsorbFeeCalcFunction(), args);
            case MAT_FINAL:
                return new MatFinalCalcProcessor(null, args);
            case PRICE_DIFF_DISPATCH:
                return new PriceDiffDispatchCalcProcessor(null, args);
            // PURCH_DIFF_ALLOC and any constant added later fall into this branch.
            default:
                return new PurchDiffAllocCalcProcessor(null, args);
        }
    }
}
