/*
 * Maps fixed ids of difference-allocation report items to multilingual names. An id can be looked
 * up two ways: getName returns the localized name or null, while getEnumByValue returns the
 * constant or throws.
 */
package kd.macc.sca.algox.restore;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum DiffReportItemEnum {

    CALCTASKCHECK(962097753498876928L, new MultiLangEnumBridge("合法性检查", "DiffReportItemEnum_0", "macc-sca-algox")),// 合法性检查

    MATERIAL_LVL_CALC(962097753498876929L, new MultiLangEnumBridge("物料低阶码计算", "DiffReportItemEnum_1", "macc-sca-algox")),// 物料低阶码计算

    CLEARPREDATA(962097753498876930L, new MultiLangEnumBridge("清除上次计算结果", "DiffReportItemEnum_2", "macc-sca-algox")),// 清除上次计算结果

    NONDIFFCOLL(1031844374692358147L, new MultiLangEnumBridge("非生产物料差异分摊计算", "DiffReportItemEnum_9", "macc-sca-algox")),// 非生产物料差异分摊计算

    DIFFCOLL(1028810041668527107L, new MultiLangEnumBridge("生成差异归集单", "RestoreCalcReportItemEnum_3", "macc-sca-algox")),// 生成差异归集单

    DIFFALLOC(1028810041668527108L, new MultiLangEnumBridge("生成差异分配单", "RestoreCalcReportItemEnum_4", "macc-sca-algox")),// 生成差异分配单

    DIFFROLLOUT(1028810041668527112L, new MultiLangEnumBridge("生成差异转出单", "RestoreCalcReportItemEnum_5", "macc-sca-algox")),// 生成差异转出单

    DIFFNESTROLLOUT(1031844374692358148L, new MultiLangEnumBridge("生成嵌套的差异转出单", "RestoreCalcReportItemEnum_9", "macc-sca-algox")),// 生成嵌套的差异转出单

    DEALCALCRESULT(1031844374692358144L, new MultiLangEnumBridge("处理计算结果", "RestoreCalcReportItemEnum_6", "macc-sca-algox")),// 处理计算结果

    CHECKCALCRESULT(1031844374692358145L, new MultiLangEnumBridge("检查差异分摊对数报表", "RestoreCalcReportItemEnum_7", "macc-sca-algox")),// 检查差异分摊对数报表

    CHECKACTRESULT(1031844374692358146L, new MultiLangEnumBridge("检查实际成本是否一致", "RestoreCalcReportItemEnum_8", "macc-sca-algox"));// 检查实际成本是否一致

    DiffReportItemEnum(Long value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * Identifier matched by both static lookups with equals, so boxed Long values compare by
     * value.
     */
    private Long value;

    private MultiLangEnumBridge bridge;

    public Long getValue() {
        return value;
    }

    /**
     * 根据value找到name
     */
    public static String getName(Long value) {
        // Returns null both for a null id and for an id that matches no constant.
        if (value == null) {
            return null;
        }
        for (DiffReportItemEnum s : values()) {
            if (value.equals(s.getValue())) {
                return s.getName();
            }
        }
        return null;
    }

    /**
     * Resolves the localized label through the bridge each time it is called.
     */
    private String getName() {
        return bridge.loadKDString();
    }

    /**
     * Linear search over all constants; a null or unknown id matches nothing and ends in a
     * KDBizException carrying that id.
     */
    public static DiffReportItemEnum getEnumByValue(Long value) {
        for (DiffReportItemEnum resultEnum : DiffReportItemEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report item enum property error: " + value);
    }
}
