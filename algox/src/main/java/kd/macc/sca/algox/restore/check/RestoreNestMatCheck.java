/*
 * Detects loops in a material parent-child structure. It takes a set of CalcMaterial from the
 * context parameter "LegalCheckLvlMats" and indexes the children by parent id. From every material
 * that has children, it walks downward depth-first, building "@"-joined id and number paths. A
 * child whose id already appears in its parent's path closes a loop: it is recorded as a nest
 * entry and is not descended into. The collected entries go to
 * RestoreCheckerCommon.dealNestMaterial, which fills the detail list. A non-empty detail list
 * fails the check.
 */
package kd.macc.sca.algox.restore.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.restore.RestoreCheckerCommon;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class RestoreNestMatCheck extends AbstractSingleCalcCheckAction
{
    private static final Log logger = LogFactory.getLog(RestoreNestMatCheck.class);




    @Override
    public void doCheck()
    {
        CalcCheckContext context = getContext();
        // Unchecked cast of the parameter. A missing or empty set returns without setting any
        // result.
        Set<CalcMaterial> calcMat = (Set<CalcMaterial>)context
                .getParams().get("LegalCheckLvlMats");
        if (CadEmptyUtils.isEmpty(calcMat))
        {
            return;
        }
        // Only materials with a parentId above 0 are indexed as children, so a 0 or negative
        // parent means no parent.
        Map<Long, List<CalcMaterial>> parentSubMaterialMap = Maps
            .newHashMapWithExpectedSize(16);
        for (CalcMaterial calcMaterial : calcMat)
        {
            if (calcMaterial.getParentId() > 0)
            {
                parentSubMaterialMap
                    .computeIfAbsent(calcMaterial.getParentId(),
                        t -> Lists.newArrayList())
                    .add(calcMaterial);
            }
        }

        Map<Long, Integer> materialLevelMap = new HashMap<>(512);
        List<CalcMaterial> nestMats = new ArrayList<>();

        // Every material that has children starts a walk, not only top-level ones. A subtree can
        // therefore be walked again from each of its ancestors, and the shared CalcMaterial
        // objects end up with the path and level of the last walk that reached them.
        for (CalcMaterial rootMat : calcMat)
        {
            if (!parentSubMaterialMap.containsKey(rootMat.getMaterialId()))
            {
                continue;
            }
            // The start material's path is just its own id and number. Its level is whatever the
            // object already holds.
            rootMat.setPath(rootMat.getMaterialId() + "");
            rootMat.setNumberPath(rootMat.getMaterialNumber());
            setPath(rootMat, parentSubMaterialMap, materialLevelMap, nestMats);
        }


        // Clears the very set taken from the context parameters, so any later reader of
        // "LegalCheckLvlMats" finds it empty.
        calcMat.clear();


        String checkDesc = ResManager.loadKDString("物料存在嵌套关系，请检查", "RestoreNestMatCheck_0", "macc-sca-algox");
        RestoreCheckerCommon.dealNestMaterial(context, getSingleCheckContext(), nestMats);

        if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return;
        }

        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);

    }

    //向下设置路径
    private void setPath(CalcMaterial parentMat, Map<Long, List<CalcMaterial>> parentSubMaterialMap,
        Map<Long, Integer> materialLevelMap, List<CalcMaterial> nestMats)
    {
        // Children are looked up by the parent's material id. A material with no entry ends this
        // branch of the walk.
        List<CalcMaterial> materials =parentSubMaterialMap.get(parentMat.getMaterialId());
        if(materials == null){
            return;
        }
        for(CalcMaterial curMat: materials){
            parentMat.setIsleaf(false);

            long curMaterialId = curMat.getMaterialId();
            // materialLevelMap keeps, across all walks, the deepest level reached per material id.
            // Example: material 7 was reached at level 3; under a level-1 parent it keeps 3, and
            // under a level-4 parent it becomes 5.
            if (materialLevelMap.containsKey(curMaterialId)
                && materialLevelMap.get(curMaterialId) >= parentMat.getLevel() + 1)
            {
                curMat.setLevel(materialLevelMap.get(curMaterialId));
            }
            else
            {
                materialLevelMap.remove(curMaterialId);
                materialLevelMap.put(curMaterialId, parentMat.getLevel() + 1);
                curMat.setLevel(parentMat.getLevel() + 1);
            }

            //形成嵌套
            if (("@" + parentMat.getPath() + "@").contains("@" + curMat.getMaterialId() + "@"))
            {
                curMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
                curMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());
                CalcMaterial nestMat = new CalcMaterial();
                nestMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
                nestMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());
                nestMats.add(nestMat);
                // Skipping the recursion on a repeated id is what keeps the walk from running
                // forever around a loop.
                continue;
            }

            //记录当前物料路径，继续向下递归
            curMat.setPath(parentMat.getPath() + "@" + curMat.getMaterialId());
            curMat.setNumberPath(parentMat.getNumberPath() + "@" + curMat.getMaterialNumber());

            setPath(curMat, parentSubMaterialMap, materialLevelMap, nestMats);
        }
    }



}
