package kd.macc.sca.algox.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Launcher;

/**
 * WIP carry-forward from its start: the frame order ends the period with 120.50 material and 40 labour in
 * process and 5.25 unabsorbed labour, which one audited bill of 165.75 carries forward.
 */
class InProduceCostJobTest {

    @Test
    void endOfPeriodWipIsCarriedForward() throws Throwable {
        String file = Paths.get(getClass().getResource("/calc/inproduce_wip.json").toURI()).toString();
        Launcher.run(file);
        DynamicObject[] bills = BusinessDataServiceHelper.load("sca_inproducebill", null,
                new QFilter("costobject", "=", 4001L).toArray());
        assertEquals(1, bills.length);
        assertEquals("C", bills[0].getString("billstatus"));
        // 165.75 is 120.50 material + 40 labour + 5.25 unabsorbed labour; compareTo ignores scale,
        // so 165.750 also passes.
        assertEquals(0, new BigDecimal("165.75").compareTo(bills[0].getBigDecimal("sumamount")));
        assertEquals(3, bills[0].getDynamicObjectCollection("entryentity").size());

        // run again with the bill in a voucher: only what it does not carry yet is billed (nothing)
        bills[0].set("vouchernum", "V-1");
        SaveServiceHelper.save(bills);
        // Runs the import again for the saved bill; the count below stays 1 only if no second bill
        // is written for cost object 4001.
        InProduceCostHelper.importDataByHand(100L, 200L, null, 11L, "p1");
        assertEquals(1, BusinessDataServiceHelper.load("sca_inproducebill", null,
                new QFilter("costobject", "=", 4001L).toArray()).length);
    }
}
