/*
 * Lists the steps of a calculation report; each constant pairs a numeric id with an ordering
 * number and a multilingual label built from a default Chinese text, a resource key and a resource
 * project.
 */
package kd.macc.sca.algox.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum CalcReportEntryEnum {

    calcCheck(1157876764790273240L, 1, new MultiLangEnumBridge("合法性检查", "CalcReportEntryEnum_1", "macc-sca-algox")),

    lowLevelCodeCalc(1157876764790273241L, 2, new MultiLangEnumBridge("物料低阶码计算", "CalcReportEntryEnum_2", "macc-sca-algox")),

    clearResult(1157876764790273242L, 3, new MultiLangEnumBridge("清除上次计算结果", "CalcReportEntryEnum_3", "macc-sca-algox")),

    unProduceMatCalc(1157876764790273243L, 4, new MultiLangEnumBridge("非生产物料差异分摊计算", "CalcReportEntryEnum_4", "macc-sca-algox")),

    createDiffColl(1157876764790273244L, 5, new MultiLangEnumBridge("生成差异归集单", "CalcReportEntryEnum_5", "macc-sca-algox")),

    createDiffAlloc(1157876764790273245L, 6, new MultiLangEnumBridge("生成差异分配单", "CalcReportEntryEnum_6", "macc-sca-algox")),

    createDiffTransfer(1157876764790273246L, 7, new MultiLangEnumBridge("生成差异转出单", "CalcReportEntryEnum_7", "macc-sca-algox")),

    /**
     * The seq values jump from 7 to 1000 here, so the three closing steps sort after every
     * numbered step; inventoryCheck has the higher id but the lower seq than costCheck.
     */
    handleResult(1157876764790273247L, 1000, new MultiLangEnumBridge("处理计算结果", "CalcReportEntryEnum_8", "macc-sca-algox")),

    inventoryCheck(1157876764790273249L, 1001, new MultiLangEnumBridge("存货核算相关检查", "CalcReportEntryEnum_11", "macc-sca-algox")),

    costCheck(1157876764790273248L, 1002, new MultiLangEnumBridge("成本相关检查", "CalcReportEntryEnum_9", "macc-sca-algox"));

    /**
     * All three fields are public and non-final, so callers read them directly.
     */
    public Long id;
    public Integer seq;
    public MultiLangEnumBridge itemDesc;

    CalcReportEntryEnum(Long id, Integer seq, MultiLangEnumBridge itemDesc) {
        this.id = id;
        this.seq = seq;
        this.itemDesc = itemDesc;
    }

}
