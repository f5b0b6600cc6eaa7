package kd.macc.cad.common.constants;

/**
 * Kinds of cost calculation run.
 */
public enum CalcTaskType {

    /**
     * 完工结算
     */
    FinishCalc,

    /**
     * 实时完工结算
     */
    RealtimeFinishCalc,

    /**
     * 期末在产品计算
     */
    PeriodEndCalc
}
