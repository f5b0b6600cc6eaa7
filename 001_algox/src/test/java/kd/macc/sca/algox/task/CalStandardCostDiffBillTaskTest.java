package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
        assertEquals(0, new BigDecimal("9.30").compareTo(total));
    }

    /** A whole-number difference (12) comes out of the parameter as an Integer; its bill is saved all the same. */
    @Test
    void wholeNumberDifferenceIsSaved(@TempDir Path dir) throws Throwable {
        Path source = Paths.get(getClass().getResource("/task/stdcostdiffbill_task.json").toURI());
        Path file = dir.resolve("stdcostdiffbill_whole.json");
        Files.write(file, new String(Files.readAllBytes(source), StandardCharsets.UTF_8).replace("12.50", "12")
                .getBytes(StandardCharsets.UTF_8));
        Launcher.run(file.toString());
        DynamicObject bill = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "entryentity.diff_g diff",
                new QFilter("entryentity.material", "=", 3002L).and("entryentity.diff_g", "!=", 0).toArray());
        assertEquals(0, new BigDecimal("12").compareTo(bill.getBigDecimal("diff")));
    }
}
