// Stand-in for the cost accounting application's (fi/cal) standard cost difference bill service, written for
// this project: each asked line becomes one audited cal_stdcostdiffbill with one entry (the line's material
// dimensions, the cost record it adjusts and adjustment amount) and one sub-entry (its element, sub-element
// and ddiff_* amounts).
package standin.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalStandardCostDiffBillService {
    private static final String[] HEAD = {"calorg", "costaccount", "period", "biztype", "createtype", "billsrctype",
        "bizdate", "bookdate", "currency", "isupdatecost", "srcsys"};
    private static final String[] ENTRY = {"material", "mversion", "assist", "configuredcode", "tracknumber", "project",
        "lot", "srcbillid", "invbillid", "invbillentryid", "adjustamt", "noupdatecalfields"};

    public void buildDiffBill(Collection<Map<String, Object>> lines) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
            copy(line, bill, HEAD);
            long id = ID.genLongId();
            bill.set("id", id);
            bill.set("billno", "SCD-" + id);
            bill.set("billstatus", "C");
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            copy(line, entry, ENTRY);
            DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("costelement", line.get("costelement"));
            sub.set("costsubelement", line.get("costsubelement"));
            for (Map.Entry<String, Object> e : line.entrySet()) {
                if (e.getKey().startsWith("ddiff_")) {
                    sub.set(e.getKey(), e.getValue());
                    String total = e.getKey().substring(1);
                    entry.set(total, entry.getBigDecimal(total).add(sub.getBigDecimal(e.getKey())));
                }
            }
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    private static void copy(Map<String, Object> from, DynamicObject to, String[] fields) {
        for (String f : fields) {
            if (from.containsKey(f))
                to.set(f, from.get(f));
        }
    }
}
