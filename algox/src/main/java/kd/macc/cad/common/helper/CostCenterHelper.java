package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心帮助类
 */
public class CostCenterHelper {

    /**
     * The enabled cost centers of the accounting org whose organisational duty is one of the
     * given ones (for example 4, basic production).
     */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("orgduty", "in", orgDuties);
        // enable is compared with the string "1".
        filter.and("enable", "=", "1");
        List<Long> costCenters = new ArrayList<>(16);
        // Sorted by number; an org with no matching cost center gives an empty list.
        for (DynamicObject costCenter : QueryServiceHelper.query("bd_costcenter", "id", filter.toArray(), "number")) {
            costCenters.add(costCenter.getLong("id"));
        }
        return costCenters;
    }
}
