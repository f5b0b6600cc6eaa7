package kd.macc.sca.algox.constants;

/**
 * Task config (sca_taskconfig) of the finish calculation: CALCTASKID is the config, the others
 * are the ids of its entry rows, in this order.
 */
public class FinshCalcCheck {

    /**
     * These ids must equal the stored sca_taskconfig record and its entry rows. The entry ids are
     * consecutive and follow the step order.
     */
    public final static Long CALCTASKID = 888822561326466048L;

    public final static Long CALCTASKCHECK = 888822658210694144L;// 合法性检查
    public final static Long CALCTASKCLEARCALCRES = 888822658210694145L;// 清除上次计算结果
    public final static Long CALCTASKABSORBEDFEE = 888822658210694146L;// 材料分配
    public final static Long CALCTASKGETBEGINFEE = 888822658210694147L;// 制造费用分配
    public final static Long CALCTASKTOTALFINISHFEE = 888822658210694148L;// 完工费用计算
    public final static Long CALCTASKTOTALCALCRESULT = 888822658210694149L;// 计算结果汇总
    public final static Long CALCTASKGENCOSTCONFIRM = 888822658210694150L;// 生成成本确认单
    public final static Long CALCTASKDEALCALCRESULT = 888822658210694151L;// 处理计算结果
}
