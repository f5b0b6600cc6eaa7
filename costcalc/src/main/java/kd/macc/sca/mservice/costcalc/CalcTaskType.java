/*
 * Kinds of cost calculation task, each with an int code from getValue;
 * CostCalcContext.isFinishCalc treats codes 1, 2 and 4 as finish-type.
 */
package kd.macc.sca.mservice.costcalc;

/**
 * 成本计算任务类型
 */
public enum CalcTaskType {
    /** 完工结算 */
    FinishCalc(1),
    /** 工单关闭自动完工结算 */
    RealtimeFinishCalc(2),
    /** 期末计算 */
    PeriodEndCalc(3),
    /** 完工结算合法性检查 */
    FinishCalcCheck(4),
    /** 期末计算合法性检查 */
    PeriodEndCalcCheck(5);

    private final int value;

    CalcTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
