/*
 * Runs the two outlay cost comparison report plugins through Launcher.run with a filter JSON and
 * checks their rows, read as maps of field to value: row counts by display options, head, element,
 * subtotal and total amounts, unit prices and their scales. One test patches the fixture into a
 * temp directory first.
 */
package kd.macc.sca.algox.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Launcher;

/**
 * The outlay cost comparison report on two cost objects over two periods (report/outlaycostscomp.json):
 * CO-001 makes 10 then 12 of P001 (material 200/240 and overhead 50/60 in the period), CO-002 makes 5
 * then 4 of P002 (100/80 and 30/20). Unit costs are amounts over the product quantity.
 */
class OutlayCostsCompReportTest {

    /**
     * Shared filter prefix (org 1, cost account 11, periods 31 to 32, display model 1) left open
     * after a comma, so each test appends its own fields and report closes the object with }.
     */
    private static final String FILTER = "{\"org\":[1],\"costaccount\":[11],\"startperiod\":{\"entity\":\"bd_period\",\"id\":31},"
            + "\"endperiod\":{\"entity\":\"bd_period\",\"id\":32},\"displaymodel\":1,";

    private static String file() throws Exception {
        return Paths.get(OutlayCostsCompReportTest.class.getResource("/report/outlaycostscomp.json").toURI()).toString();
    }

    private static List<Map<String, Object>> report(String plugin, String filter) throws Throwable {
        return report(file(), plugin, filter);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> report(String file, String plugin, String filter) throws Throwable {
        return (List<Map<String, Object>>) Launcher.run(file, "report", plugin, FILTER + filter + "}");
    }

    /**
     * Keeps the rows whose field equals value by equals, so the boxed type must match: period ids
     * are Long (31L) while flags such as periodsumrow are Integer.
     */
    private static List<Map<String, Object>> rows(List<Map<String, Object>> rows, String field, Object value) {
        return rows.stream().filter(r -> value.equals(r.get(field))).collect(Collectors.toList());
    }

    /**
     * Strips trailing zeros on both sides so 25.000000 equals 25; the scale itself is checked with
     * toPlainString where it matters.
     */
    private static void assertDecimal(String expected, Object actual) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), ((BigDecimal) actual).stripTrailingZeros(), expected);
    }

    @Test
    void elementRowsHaveHeadsSubtotalsAndUnitCosts() throws Throwable {
        // Per period, 2 heads of 3 rows each, one cost center subtotal and one period subtotal
        // make 8, so 16 for two periods plus the grand total is 17, the last at index 16.
        List<Map<String, Object>> rows = report(OutlayCostsCompNewQueryPlugin.class.getName(),
                "\"currency\":{\"entity\":\"bd_currency\",\"id\":21},\"issubelement\":true");
        // per period 2 heads with 2 element rows each, a cost center and a period subtotal; one total
        assertEquals(17, rows.size());
        Map<String, Object> head = rows.get(0);
        assertEquals("CO-001", head.get("costobjectbillno"));
        assertEquals(1, head.get("issumrow"));
        // CO-001 in period 31 costs material 200 plus overhead 50 = 250 for 10 units.
        assertDecimal("250", head.get("curramt"));
        // price scale 6 of the currency: 250 / 10
        assertEquals("25.000000", ((BigDecimal) head.get("currprice")).toPlainString());
        assertDecimal("27", head.get("curractcostupprice"));
        assertDecimal("20", head.get("currdiffsum"));
        Map<String, Object> material = rows.get(1);
        assertEquals("EL01", material.get("elementnumber"));
        // Material alone: 200 / 10 = 20.
        assertDecimal("20", material.get("currprice"));
        assertDecimal("21.5", material.get("curractcostupprice"));
        Map<String, Object> period1 = rows(rows(rows, "periodsumrow", 1), "period", 31L).get(0);
        // Period 31 adds both heads: quantity 10 + 5 = 15, amount 250 + 130 = 380 and price 380 /
        // 15 = 25.333333 at six places.
        assertDecimal("15", period1.get("currqtys"));
        assertDecimal("380", period1.get("curramt"));
        assertDecimal("25.333333", period1.get("currprice"));
        Map<String, Object> total = rows.get(16);
        assertEquals(1, total.get("totalsumrow"));
        // Over both periods: quantity 10 + 12 + 5 + 4 = 31, amount 250 + 300 + 130 + 100 = 780,
        // price 780 / 31 = 25.161290.
        assertDecimal("31", total.get("currqtys"));
        assertDecimal("780", total.get("curramt"));
        assertDecimal("825", total.get("curractcostupamt"));
        assertDecimal("25.161290", total.get("currprice"));
        assertDecimal("45", total.get("currdiffsum"));
    }

    @Test
    void withoutCurrencyTheHeadRowsUseTheDefaultScales() throws Throwable {
        List<Map<String, Object>> rows = report(OutlayCostsCompNewQueryPlugin.class.getName(), "\"currency\":null");
        // heads only: per period 2 heads and 2 subtotals, then the total
        assertEquals(9, rows.size());
        // 2 × 4 + 1 = 9 rows; with no currency set the price keeps four places (25.0000) and the
        // difference sum two (20.00).
        assertEquals("25.0000", ((BigDecimal) rows.get(0).get("currprice")).toPlainString());
        assertEquals("20.00", ((BigDecimal) rows.get(0).get("currdiffsum")).toPlainString());
        assertDecimal("26.7333", rows.get(2).get("curractcostupprice"));
    }

    /** The detail flag alone gives the heads with their material rows in both reports. */
    @Test
    void detailFlagAloneGivesMaterialRows() throws Throwable {
        for (String plugin : new String[]{OutlayCostsCompNewQueryPlugin.class.getName(), OutlayCostsCompNewQuery2Plugin.class.getName()}) {
            List<Map<String, Object>> rows = report(plugin, "\"currency\":{\"entity\":\"bd_currency\",\"id\":21},\"isdetail\":true");
            // Both plugins give 13 rows here; the first material row carries material 61 at 200,
            // and 200 / 10 = 20.
            assertEquals(13, rows.size(), plugin);
            Map<String, Object> material = rows.get(1);
            assertEquals(61L, material.get("material"), plugin);
            assertDecimal("200", material.get("curramt"));
            assertDecimal("20", material.get("currprice"));
        }
    }

    /** An entry of blank type counts once, beside the type "5" quantities of its cost object. */
    @Test
    void secondReportCountsBlankTypeEntryOnce(@TempDir Path dir) throws Throwable {
        // Patches the second entry of the first difference result to type " " and expects the same
        // count, head amount and total as the unpatched report.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file())), "UTF-8"));
        data.getJSONObject("entities").getJSONArray("sca_diffcalcresult").getJSONObject(0).getJSONArray("entryentity1")
                .getJSONObject(1).put("type1", " ");
        Path file = dir.resolve("outlaycostscomp_blank.json");
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        List<Map<String, Object>> rows = report(file.toString(), OutlayCostsCompNewQuery2Plugin.class.getName(),
                "\"currency\":{\"entity\":\"bd_currency\",\"id\":21},\"issubelement\":true");
        assertEquals(17, rows.size());
        assertDecimal("250", rows.get(0).get("curramt"));
        assertDecimal("780", rows.get(16).get("curramt"));
    }

    @Test
    void secondReportAddsOpeningTotalAndClosingColumns() throws Throwable {
        List<Map<String, Object>> rows = report(OutlayCostsCompNewQuery2Plugin.class.getName(),
                "\"currency\":{\"entity\":\"bd_currency\",\"id\":21},\"issubelement\":true");
        assertEquals(17, rows.size());
        Map<String, Object> head = rows(rows(rows, "period", 32L), "costobjectbillno", "CO-001").get(0);
        // CO-001 opens period 32 with 2 units worth 50, price 50 / 2 = 25; with the period's 12
        // units worth 300 the total price is 350 / 14 = 25.
        assertDecimal("2", head.get("startqtys"));
        assertDecimal("50", head.get("startamt"));
        assertDecimal("25", head.get("startprice"));
        assertDecimal("2", head.get("startactcostupprice"));
        assertDecimal("25", head.get("totalprice"));
        Map<String, Object> total = rows.get(16);
        // Totals exceed the period columns by that opening: 31 + 2 = 33 and 780 + 50 = 830, so 830
        // / 33 = 25.151515.
        assertDecimal("33", total.get("totalqtys"));
        assertDecimal("830", total.get("totalamt"));
        assertDecimal("25.151515", total.get("totalprice"));
        assertDecimal("25", total.get("endprice"));
    }
}
