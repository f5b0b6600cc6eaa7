// Stand-in for the cost accounting application's (fi/cal) check that issues carry one unit actual cost,
// written for this project: within the cost account, every issue (OUT) record of a material must show the
// same unit actual cost (actualcost / baseqty, 6 places); "success" is "true" when they do.
package standin.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DiffActCostIsSameCheckService {
    public Map<String, String> checkActCostIsSame(Object reportId, Long orgId, Long costAccountId, Object materials) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("calbilltype", "=", "OUT");
        Map<Long, BigDecimal> unitCosts = new HashMap<>();
        boolean same = true;
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity",
                "entry.material material,entry.baseqty qty,entry.actualcost cost", filter.toArray())) {
            BigDecimal qty = row.getBigDecimal("qty");
            if (qty == null || qty.signum() == 0)
                continue;
            BigDecimal unit = row.getBigDecimal("cost").divide(qty, 6, RoundingMode.HALF_UP);
            BigDecimal first = unitCosts.putIfAbsent(row.getLong("material"), unit);
            same &= first == null || first.compareTo(unit) == 0;
        }
        Map<String, String> result = new HashMap<>();
        result.put("success", String.valueOf(same));
        return result;
    }
}
