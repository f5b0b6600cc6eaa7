package kd.macc.sca.algox.restore;

/**
 * 差异分摊计算任务类型：分摊计算、合法性检查
 */
public enum DiffCalcTaskType {

    /**
     * 差异分摊计算
     */
    DiffCalc,

    /**
     * 差异分摊合法性检查
     */
    DiffCalcCheck
}
