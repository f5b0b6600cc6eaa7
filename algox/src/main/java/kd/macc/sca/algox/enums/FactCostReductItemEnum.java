/*
 * Lists the steps of the actual cost reduction. Each step is tied to a Long id and to a
 * translatable display name built from a default text, resource key and project. getName maps an
 * id back to the text that its bridge loads.
 */
package kd.macc.sca.algox.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;

/**
 * Steps of the actual cost reduction; the values are the entry ids of its task config.
 */
public enum FactCostReductItemEnum {

    CALCTASKCHECK(FactCostReductCalcCheck.CALCTASKCHECK, new MultiLangEnumBridge("合法性检查", "FactCostReductItemEnum_0", "macc-sca-algox")),// 合法性检查

    CLEARPREDATA(FactCostReductCalcCheck.CLEARPREDATA, new MultiLangEnumBridge("清除上次计算结果", "FactCostReductItemEnum_1", "macc-sca-algox")),// 清除上次计算结果

    CLEARCURRDATA(FactCostReductCalcCheck.CLEARCURRDATA, new MultiLangEnumBridge("清理中间数据", "FactCostReductItemEnum_2", "macc-sca-algox")),// 清理中间数据

    GETMATLOWLEVEL(FactCostReductCalcCheck.GETMATLOWLEVEL, new MultiLangEnumBridge("获取物料层级", "FactCostReductItemEnum_3", "macc-sca-algox")),// 获取物料层级

    COSTREDUCT(FactCostReductCalcCheck.COSTREDUCT, new MultiLangEnumBridge("成本还原", "FactCostReductItemEnum_4", "macc-sca-algox")),// 成本还原

    /**
     * This step's id is written as a literal instead of a FactCostReductCalcCheck constant.
     */
    RECALCREDUCTPARAM(1010521447873063941L, new MultiLangEnumBridge("重新计算还原参数", "FactCostReductItemEnum_5", "macc-sca-algox"));// 重新计算还原参数

    FactCostReductItemEnum(Long value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    private Long value;

    private MultiLangEnumBridge bridge;

    public Long getValue() {
        return value;
    }

    /**
     * 根据value找到name
     */
    public static String getName(Long value) {
        // A null id, or one that no constant carries, yields null rather than an exception.
        if (value == null) {
            return null;
        }
        for (FactCostReductItemEnum s : values()) {
            // Compared with equals because value is a boxed Long, for which == would compare
            // references.
            if (value.equals(s.getValue())) {
                return s.bridge.loadKDString();
            }
        }
        return null;
    }
}
