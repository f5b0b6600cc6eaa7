/*
 * Turns the low-level-code material layers of a cost recovery into sets of CalcMaterial numbered
 * from 1. The input service is chosen by app number. Any nested groups it reports are merged into
 * one extra last layer. Each material id becomes a CalcMaterial that carries its layer number.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.costrec.input.AcaCostRecDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecBaseDataInputService;
import kd.macc.sca.algox.costrec.input.ScaCostRecDataInputService;

/**
 * 成本还原的物料低阶码分层：自下而上每层一个物料集合，嵌套组的物料放在最后一层
 */
public class MatLevelHelper {

    public List<Set<CalcMaterial>> getMatLevelByRecovery(CostRecoveryParams crParams) {
        // Any app number other than "aca", null included, uses the sca input service.
        CostRecBaseDataInputService input = "aca".equals(crParams.getAppnum()) ? new AcaCostRecDataInputService()
                : new ScaCostRecDataInputService();
        input.setCrParams(crParams);
        List<List<Long>> nestGroups = new ArrayList<>();
        // nestGroups is passed in empty and read after the call, so the call is what fills it.
        List<Set<Long>> levels = input.getMatLvlList(nestGroups, null);
        if (!nestGroups.isEmpty()) {
            Set<Long> nestMats = new HashSet<>();
            nestGroups.forEach(nestMats::addAll);
            levels.add(nestMats);
        }
        List<Set<CalcMaterial>> result = new ArrayList<>(levels.size());
        for (Set<Long> level : levels) {
            Set<CalcMaterial> mats = new HashSet<>();
            for (Long materialId : level) {
                CalcMaterial mat = new CalcMaterial();
                mat.setMaterialId(materialId);
                // The level is the layer's 1-based position, so the merged nest layer, when
                // present, gets the highest number.
                mat.setLevel(result.size() + 1);
                mats.add(mat);
            }
            result.add(mats);
        }
        return result;
    }
}
