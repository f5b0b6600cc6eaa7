package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The rules of the shared utils that the jobs rest on.
 */
class UtilsRulesTest {

    @Test
    void zeroIdsAndBlanksCountAsEmpty() {
        assertTrue(CadEmptyUtils.isEmpty(null));
        assertTrue(CadEmptyUtils.isEmpty(0L));
        assertTrue(CadEmptyUtils.isEmpty(0));
        assertTrue(CadEmptyUtils.isEmpty(new BigDecimal("0.00")));
        assertTrue(CadEmptyUtils.isEmpty(" "));
        assertTrue(CadEmptyUtils.isEmpty(new ArrayList<>()));
        assertTrue(CadEmptyUtils.isEmpty(Collections.emptyMap()));
        assertTrue(CadEmptyUtils.isEmpty(new DynamicObject[0]));
        assertFalse(CadEmptyUtils.isEmpty(1L));
        assertFalse(CadEmptyUtils.isEmpty("a"));
        assertFalse(CadEmptyUtils.isEmpty(Collections.singletonList(0L)));
    }

    @Test
    void dealDiffPutsTheRoundingTailOnTheLargestRow() {
        DynamicObjectCollection rows = rows("33.33", "33.33", "33.33");
        BigDecimalUtils.dealDiff(rows, "seq", "standardamt", new BigDecimal("100"), 2);
        assertAmounts(rows, "33.33", "33.33", "33.34");

        rows = rows("10.00", "50.00", "40.00");
        BigDecimalUtils.dealDiff(rows, "seq", "standardamt", new BigDecimal("99.996"), 2);
        assertAmounts(rows, "10.00", "50.00", "40.00");

        BigDecimalUtils.dealDiff(rows, "seq", "standardamt", new BigDecimal("99.98"), 2);
        assertAmounts(rows, "10.00", "49.98", "40.00");
    }

    private static DynamicObjectCollection rows(String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity").addNew()
                .getDynamicObjectCollection("subentryentity");
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", i + 1);
            row.set("standardamt", new BigDecimal(amounts[i]));
        }
        return rows;
    }

    private static void assertAmounts(DynamicObjectCollection rows, String... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals(0, new BigDecimal(expected[i]).compareTo(rows.get(i).getBigDecimal("standardamt")),
                    "row " + (i + 1) + ": " + rows.get(i).getBigDecimal("standardamt"));
        }
    }
}
