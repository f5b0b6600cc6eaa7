/*
 * Reads material classification rows from bd_materialgroupdetail as an algo DataSet, filtered by
 * whichever group standard, groups and materials the caller picked; getIds turns multi-basedata
 * picks into the id lists those filters need.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类帮助类
 */
public class MaterialGroupHelper {

    /**
     * The materials classified under the group standard (any standard when none is given),
     * limited to the chosen groups and materials when some are chosen, with their group:
     * fields materialnumber, materialgroup, materialgroupnumber.
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObject materialGrpStd,
            DynamicObjectCollection materialGroups, DynamicObjectCollection materials) {
        List<QFilter> filters = new ArrayList<>(3);
        if (materialGrpStd != null) {
            filters.add(new QFilter("standard", "=", materialGrpStd.getLong("id")));
        }
        // A null or empty pick adds no filter, so it widens the result rather than emptying it;
        // with no picks at all the query runs without filters.
        if (materialGroups != null && !materialGroups.isEmpty()) {
            filters.add(new QFilter("materialgroup", "in", getIds(materialGroups)));
        }
        if (materials != null && !materials.isEmpty()) {
            filters.add(new QFilter("material", "in", getIds(materials)));
        }
        // The algo key is the class name plus the method name, and no order is passed, so rows
        // come back in whatever order the query returns.
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName() + ".getClassifiedMaterialDataSet",
                "bd_materialgroupdetail",
                "material.number materialnumber,materialgroup,materialgroup.number materialgroupnumber",
                filters.toArray(new QFilter[0]), null);
    }

    private static List<Long> getIds(DynamicObjectCollection mulBasedataRows) {
        List<Long> ids = new ArrayList<>(mulBasedataRows.size());
        for (DynamicObject row : mulBasedataRows) {
            // Each row of a multi-basedata collection holds the picked record under fbasedataid,
            // and that record's id is what the filters compare.
            ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
        }
        return ids;
    }
}
