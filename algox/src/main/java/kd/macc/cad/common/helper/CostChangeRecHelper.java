package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本变更记录帮助类
 */
public class CostChangeRecHelper {

    /**
     * Records that the saved material allocation bills changed the cost of the cost objects they
     * allocate to: one unsettled (bizstatus A) sca_costchangerecord per bill and cost object,
     * dated with the bill's business date, so the next calculation of the period takes them up.
     */
    public static void wrapRecs(List<DynamicObject> allocBills) {
        List<DynamicObject> recs = new ArrayList<>(allocBills.size());
        for (DynamicObject bill : allocBills) {
            // The set is per bill, so a cost object gets one record for each bill it appears in.
            Set<Long> costObjects = new HashSet<>(16);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long costObject = entry.getLong("costobejctentry");
                // Entries with no cost object (0) are skipped, and a cost object repeated within
                // the bill adds no second record.
                if (costObject == 0L || !costObjects.add(costObject)) {
                    continue;
                }
                DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
                rec.set("org", bill.getLong("org"));
                rec.set("costaccount", bill.getLong("costaccount"));
                rec.set("costcenter", bill.getLong("costcenter"));
                rec.set("costobject", costObject);
                rec.set("bizstatus", "A");
                rec.set("sourcebiztime", bill.getDate("bizdate"));
                rec.set("sourcebillno", bill.getString("billno"));
                recs.add(rec);
            }
        }
        // Nothing is saved when no bill has an entry with a cost object.
        if (!recs.isEmpty()) {
            SaveServiceHelper.save(recs.toArray(new DynamicObject[0]));
        }
    }
}
