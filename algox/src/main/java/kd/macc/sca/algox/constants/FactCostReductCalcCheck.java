package kd.macc.sca.algox.constants;

/**
 * Task config (sca_taskconfig) of the actual cost reduction: CALCTASKID is the config, the others
 * are the ids of its entry rows, in this order, followed by
 * FactCostReductItemEnum.RECALCREDUCTPARAM. FactCostReductItemEnum uses the same ids.
 */
public class FactCostReductCalcCheck {

    public final static Long CALCTASKID = 1010521347373345792L;

    /**
     * Each value must equal the id of its stored config entry row. Changing one breaks the match
     * with that row.
     */
    public final static Long CALCTASKCHECK = 1010521447873063936L;// 合法性检查
    public final static Long CLEARPREDATA = 1010521447873063937L;// 清除上次计算结果
    public final static Long CLEARCURRDATA = 1010521447873063938L;// 清理中间数据
    public final static Long GETMATLOWLEVEL = 1010521447873063939L;// 获取物料层级
    public final static Long COSTREDUCT = 1010521447873063940L;// 成本还原
}
