/*
 * Runs the scheduled difference bill task from task/stdcostdiffbill_task.json and loads every
 * cal_stdcostdiffbill afterwards. It expects exactly two bills, each on cost account 200, whose
 * first-entry adjustamt values add up to 9.30.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Launcher;

/** The scheduled task hands the two difference lines kept in sca_parparam to fi/cal, which saves two bills. */
class CalStandardCostDiffBillTaskTest {

    @Test
    void taskBuildsTheDifferenceBills() throws Throwable {
        String file = Paths.get(getClass().getResource("/task/stdcostdiffbill_task.json").toURI()).toString();
        Launcher.run(file);
        DynamicObject[] bills = BusinessDataServiceHelper.load("cal_stdcostdiffbill", null, new QFilter[0]);
        assertEquals(2, bills.length);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            assertEquals(200L, bill.getLong("costaccount.id"));
            total = total.add(bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("adjustamt"));
        }
        // compareTo ignores scale, so a sum of 9.3 or 9.300 passes as well.
        assertEquals(0, new BigDecimal("9.30").compareTo(total));
    }
}
