/*
 * Tests material allocation end to end: each test hands a JSON fixture from /alloc to
 * Launcher.run, alone or with "method", a class name, a method name and arguments, then checks the
 * returned value and the sca_matalloc bills loaded back. Some tests first patch a parsed fixture
 * and write the copy into a JUnit temp directory. The import cases run one fixture through the
 * plain run, ScaMatAllocHelper.toAlloc and the older MatAllocHelper.importAllocData.
 */
package kd.macc.sca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.utils.FormulaUtil;
import standin.Launcher;

/**
 * Material allocation from its start: 10 kg of steel sheet worth 100 used by cost center CC1 go to the
 * frame and the bracket orders by their planned output 30 : 70, so 3 kg / 30 and 7 kg / 70.
 */
class MatAllocJobTest {

    /**
     * One cost account row in JSON, passed as an argument to toAlloc; its account id 10000000200
     * is the one given to importAllocData and the one on the injected cost records.
     */
    private static final String ACCOUNT = "[{\"org\": 10000000100, \"costaccountId\": 10000000200, \"costaccountnum\": \"A1\","
            + " \"currentperiodId\": 10000000011, \"currencyId\": 220, \"amtprecision\": 2}]";

    /**
     * Resolves a fixture on the test class path to a file path string, the form Launcher.run
     * takes; a missing resource makes getResource return null and toURI throw
     * NullPointerException.
     */
    static String file(String name) throws Exception {
        return Paths.get(MatAllocJobTest.class.getResource("/alloc/" + name).toURI()).toString();
    }

    @Test
    void billIsAllocatedByPlannedQuantity() throws Throwable {
        AllocResult result = (AllocResult) Launcher.run(file("matalloc_plannedqty.json"));
        assertTrue(result.isSuccess());
        assertEquals(1, result.getSuccessCount());
        // Planned output 30 : 70 gives shares 0.3 and 0.7: 10 kg × 0.3 = 3 kg and 100 × 0.3 = 30
        // for cost object entry 4001, then 7 kg and 70 for 4002.
        assertRows(BusinessDataServiceHelper.loadSingle(5001L, "sca_matalloc"), "3", "30", "7", "70");
    }

    /** A complex driver "planned quantity + 10" gives 40 : 80, so 3.33 / 33.33 and 6.67 / 66.67. */
    @Test
    void complexDriverFormulaGivesTheShares(@TempDir Path dir) throws Throwable {
        // Checks the infix-to-postfix form of a formula: (601+10)*2 becomes 601 10 + 2 *, so a
        // number such as 601 in a driver formula stays one operand.
        assertEquals(Arrays.asList("601", "10", "+", "2", "*"), FormulaUtil.analyticFormula("(601+10)*2"));
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file("matalloc_plannedqty.json"))), "UTF-8"));
        JSONObject entities = data.getJSONObject("entities");
        // Adds driver 602 as a complex driver with formula 601+10 and points the first bill at it,
        // so the shares become 30+10 = 40 and 70+10 = 80 of 120.
        entities.getJSONArray("cad_costdriver").add(JSON.parse("{id: 602, number: 'CD-MIX', iscomplexcd: true, formula: '601+10'}"));
        entities.getJSONArray("sca_matalloc").getJSONObject(0).put("costdriver", 602);
        Path file = dir.resolve("matalloc_complex.json");
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        Launcher.run(file.toString());
        // 10 × 40 / 120 = 3.3333333333 kg to ten places and 100 × 40 / 120 = 33.33 to two; the
        // second row takes 6.6666666667 and 66.67, and the amounts still sum to 100.
        assertRows(BusinessDataServiceHelper.loadSingle(5001L, "sca_matalloc"), "3.3333333333", "33.33", "6.6666666667", "66.67");
    }

    @Test
    void billWithoutCostDriverIsReported() throws Throwable {
        AllocResult result = (AllocResult) Launcher.run(file("matalloc_nodriver.json"));
        assertFalse(result.isSuccess());
        assertEquals(1, result.getFailCount());
        assertTrue(result.getReasonMap().get("5001").contains("成本驱动"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5001L, "sca_matalloc");
        // The bill keeps status "1", the one oldImportLeavesCommonUseUnallocated also expects,
        // against "2" after a successful allocation, and gets no entry rows.
        assertEquals("1", bill.getString("allocstatus"));
        assertTrue(bill.getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void importBuildsDirectAndAllocatedBills() throws Throwable {
        AllocResult result = (AllocResult) Launcher.run(file("matalloc_import.json"));
        assertImported(result);
    }

    @Test
    void importThroughAlgoxGivesTheSameBills() throws Throwable {
        AllocResult result = (AllocResult) Launcher.run(file("matalloc_import.json"), "method",
                ScaMatAllocHelper.class.getName(), "toAlloc", ACCOUNT, "imp1");
        assertImported(result);
    }

    @Test
    void oldImportLeavesCommonUseUnallocated() throws Throwable {
        Object count = Launcher.run(file("matalloc_import.json"), "method", MatAllocHelper.class.getName(),
                "importAllocData", "[10000000200]");
        // The older import returns its bill count; 2 is boxed to Integer, so a count of another
        // numeric type would not be equal.
        assertEquals(2, count);
        DynamicObject common = BusinessDataServiceHelper.loadSingle("sca_matalloc", null,
                new QFilter("billno", "=", "MU-002_1_A1").toArray());
        assertEquals("1", common.getString("allocstatus"));
        // Left unallocated, the common use bill keeps the whole 100 as its use amount.
        assertDecimal("100", common.getBigDecimal("useamount"));
    }

    /** With an actual cost record (not standard, type A) the used 10 kg cost 95, spread 28.50 : 66.50. */
    @Test
    void importTakesActualCostFromTheCostRecord(@TempDir Path dir) throws Throwable {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file("matalloc_import.json"))), "UTF-8"));
        JSONObject entities = data.getJSONObject("entities");
        // The second use bill is linked to source bill 9000 entry 9002, matching the bizbillid and
        // bizbillentryid of the cost record added below, which carries actual cost 95 of account
        // type A.
        JSONObject use = entities.getJSONArray("sca_matusecollect").getJSONObject(1);
        use.put("sourcebillid", 9000);
        use.getJSONArray("entryentity").getJSONObject(0).put("sourcebillentryid", 9002);
        entities.put("cal_costrecord_subentity", JSON.parse("[{costaccount: 10000000200, bookdate: '2026-11-12', bizbillid: 9000,"
                + " entry: [{bizbillentryid: 9002, material: 3001, accounttype: 'A', actualcost: 95, noupdatecalfields: '{}',"
                + " subentrycostelement: [{costelement: 510, costsubelement: 520, sub_actualcost: 95, sub_unitactualcost: 9.5}]}]}]"));
        Path file = dir.resolve("matalloc_actual.json");
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        assertTrue(((AllocResult) Launcher.run(file.toString())).isSuccess());
        DynamicObject common = BusinessDataServiceHelper.loadSingle("sca_matalloc", null,
                new QFilter("billno", "=", "MU-002_1_A1").toArray());
        assertEquals("calrec", common.getString("entrysrc"));
        // Quantities stay 3 and 7, while amounts follow the actual cost: 95 × 0.3 = 28.5 and 95 ×
        // 0.7 = 66.5.
        assertRows(common, "3", "28.5", "7", "66.5");
    }

    /** Data whose used entry (bill 5101 or 5102) is priced from an actual cost record of 5. */
    private static JSONObject actualCostData(int use, int qty) throws Exception {
        // use picks the use bill by index (0 the direct one, 1 the common one) and qty sets its
        // first entry's quantity; the linked cost record carries actual cost 5 and unit actual
        // cost 0.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file("matalloc_import.json"))), "UTF-8"));
        JSONObject entities = data.getJSONObject("entities");
        JSONObject bill = entities.getJSONArray("sca_matusecollect").getJSONObject(use);
        bill.put("sourcebillid", 9000);
        bill.getJSONArray("entryentity").getJSONObject(0).put("sourcebillentryid", 9002);
        bill.getJSONArray("entryentity").getJSONObject(0).put("qty", qty);
        entities.put("cal_costrecord_subentity", JSON.parse("[{costaccount: 10000000200, bookdate: '2026-11-10', bizbillid: 9000,"
                + " entry: [{bizbillentryid: 9002, material: 3001, accounttype: 'A', actualcost: 5, noupdatecalfields: '{}',"
                + " subentrycostelement: [{costelement: 510, costsubelement: 520, sub_actualcost: 5, sub_unitactualcost: 0}]}]}]"));
        return data;
    }

    /** A direct use of no quantity that still carries a cost is imported at price 0 by both imports. */
    @Test
    void zeroQuantityUseIsImportedAtPriceZero(@TempDir Path dir) throws Throwable {
        JSONObject data = actualCostData(0, 0);
        // Inventory type 810 with isforwardamount set is given to the direct entry of quantity 0,
        // which carries cost 5 from the record.
        data.getJSONObject("entities").put("bd_invtype", JSON.parse("[{id: 810, number: 'T1', isforwardamount: true}]"));
        data.getJSONObject("entities").getJSONArray("sca_matusecollect").getJSONObject(0).getJSONArray("entryentity")
                .getJSONObject(0).put("outinvtype", 810);
        Path file = dir.resolve("matalloc_zero.json");
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        assertTrue(((AllocResult) Launcher.run(file.toString())).isSuccess());
        // With quantity 0 no price can be 5 / qty, so the bill keeps amount 5 and price 0.
        assertZeroPrice();
        assertEquals(2, Launcher.run(file.toString(), "method", MatAllocHelper.class.getName(), "importAllocData", "[10000000200]"));
        assertZeroPrice();
    }

    private static void assertZeroPrice() {
        DynamicObject direct = BusinessDataServiceHelper.loadSingle("sca_matalloc", null,
                new QFilter("billno", "=", "MU-001_1_A1").toArray());
        DynamicObject row = direct.getDynamicObjectCollection("entryentity").get(0);
        assertDecimal("5", row.getBigDecimal("amount"));
        assertDecimal("0", row.getBigDecimal("price"));
    }

    /** The older import leaves out a use whose inventory type is unknown and imports the others. */
    @Test
    void oldImportSkipsUseWithoutInventoryType(@TempDir Path dir) throws Throwable {
        Path file = dir.resolve("matalloc_noinvtype.json");
        // The common use bill (index 1) with quantity 10 is priced from the record; the older
        // import counts 1 bill and saves none numbered MU-002_1_A1.
        Files.write(file, actualCostData(1, 10).toJSONString().getBytes("UTF-8"));
        assertEquals(1, Launcher.run(file.toString(), "method", MatAllocHelper.class.getName(), "importAllocData", "[10000000200]"));
        assertEquals(0, BusinessDataServiceHelper.load("sca_matalloc", "id",
                new QFilter("billno", "=", "MU-002_1_A1").toArray()).length);
    }

    /**
     * Checks both bills an import of matalloc_import.json saves: the direct one of use type "1"
     * with amount 40, and the common one allocated (status "2") over driver 601 to 3 / 30 and 7 /
     * 70.
     */
    private static void assertImported(AllocResult result) {
        assertTrue(result.isSuccess());
        assertEquals(2, result.getSuccessCount());
        DynamicObject direct = BusinessDataServiceHelper.loadSingle("sca_matalloc", null,
                new QFilter("billno", "=", "MU-001_1_A1").toArray());
        assertEquals("1", direct.getString("usetype"));
        assertDecimal("40", direct.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount"));
        DynamicObject common = BusinessDataServiceHelper.loadSingle("sca_matalloc", null,
                new QFilter("billno", "=", "MU-002_1_A1").toArray());
        assertEquals("2", common.getString("allocstatus"));
        assertEquals(601L, common.getLong("costdriver.id"));
        assertRows(common, "3", "30", "7", "70");
    }

    /**
     * Expects exactly two rows, cost object entries 4001 then 4002 in that order, and the second
     * row's first subentry standard amount equal to its own amount.
     */
    private static void assertRows(DynamicObject bill, String qty1, String amt1, String qty2, String amt2) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(4001L, rows.get(0).getLong("costobejctentry.id"));
        assertDecimal(qty1, rows.get(0).getBigDecimal("qty"));
        assertDecimal(amt1, rows.get(0).getBigDecimal("amount"));
        assertEquals(4002L, rows.get(1).getLong("costobejctentry.id"));
        assertDecimal(qty2, rows.get(1).getBigDecimal("qty"));
        assertDecimal(amt2, rows.get(1).getBigDecimal("amount"));
        assertDecimal(amt2, rows.get(1).getDynamicObjectCollection("subentryentity").get(0).getBigDecimal("standardamt"));
    }

    /**
     * compareTo ignores scale, so "30" matches 30.00 where BigDecimal.equals would not.
     */
    static void assertDecimal(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

}
