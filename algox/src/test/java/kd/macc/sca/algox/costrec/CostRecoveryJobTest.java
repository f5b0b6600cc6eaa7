/*
 * Runs the cost-recovery task end to end from JSON fixtures and checks the bills it stores. Each
 * test loads the base task from costrec_task.json and may add entities or change the parameter
 * object. It writes the result to a JUnit temp dir, runs it through Launcher, and then queries
 * sca_costrecovry, sca_halfprdhide, sca_taskrecord or sca_reductreport rows. Several tests run the
 * same file a second time through CostRecoveryService.costRecovery and repeat the same assertions,
 * so both engines must produce identical breakdowns and the rerun must not add to the first run's
 * amounts.
 */
package kd.macc.sca.algox.costrec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Launcher;

/**
 * Cost recovery from its start: P01 is made from the semi-finished S01, which is made from the raw
 * material R01 (S01: 10 made from 20 kg R01 = 200 plus labour 50; P01: 5 made from 8 S01 = 200 plus
 * labour 40). P01's 200 of S01 breaks down into 8 x 2 = 16 kg R01 at 200 x 200/250 = 160 and S01's labour 40.
 */
class CostRecoveryJobTest {

    /**
     * Turns a classpath resource under /costrec/ into a filesystem path string, because
     * Launcher.run and Files.readAllBytes take a path rather than a URL.
     */
    private static String file(String name) throws Exception {
        return Paths.get(CostRecoveryJobTest.class.getResource("/costrec/" + name).toURI()).toString();
    }

    /**
     * Parses a fresh copy on every call, so one test's edits to params or entities never reach
     * another test.
     */
    private static JSONObject taskData() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file("costrec_task.json"))), "UTF-8"));
    }

    private static String write(Path dir, String name, JSONObject data) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        return file.toString();
    }

    /** Rows (or entry rows) by their tree path. */
    private static Map<String, DynamicObject> byPath(Iterable<DynamicObject> rows) {
        // Keyed by treepath; if two rows share a path, the later row silently replaces the earlier
        // one.
        Map<String, DynamicObject> byPath = new HashMap<>();
        for (DynamicObject row : rows) {
            byPath.put(row.getString("treepath"), row);
        }
        return byPath;
    }

    /**
     * Runs the unmodified fixture and checks the breakdown from the class comment, the task record
     * and report, and S01's structure stored for the next period.
     */
    @Test
    void taskBreaksTheProductDownToTheRawMaterial() throws Throwable {
        // The task is driven only by the fixture file; the plain engine check follows in
        // assertRecovered.
        Launcher.run(file("costrec_task.json"));
        assertRecovered();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(9001L, "sca_taskrecord");
        // Compares against the status code stored on record 9001; the expected value comes from
        // the fixture's run, not from a constant in this class.
        assertEquals("4", record.getString("status"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(9101L, "sca_reductreport");
        assertEquals(100, report.getInt("progress"));
        // nextpagepara is stored as a JSON string, so it is parsed before productsize is read.
        assertEquals(2, JSON.parseObject(report.getString("nextpagepara")).getIntValue("productsize"));
        // S01's structure for the next period: 2 kg R01 per unit, 80% of its cost
        DynamicObject hide = QueryServiceHelper.queryOne("sca_halfprdhide", "entryentity.qty qty,entryentity.amountcoeff coeff",
                new QFilter[]{new QFilter("material", "=", 3002L), new QFilter("period", "=", 12L),
                        new QFilter("entryentity.submaterial", "=", 3001L)});
        // 2 kg per unit comes from S01's 20 kg R01 for 10 units, and 0.8 comes from R01's 200 out
        // of S01's 250 total cost.
        assertDecimal("2", hide.getBigDecimal("qty"));
        assertDecimal("0.8", hide.getBigDecimal("coeff"));
    }

    /**
     * Org 110 (store 111) buys 2 P01 at 100 from org 100, whose supplier record names org 100 as its
     * company: the purchase is broken down with the seller's structure (S01 200/240, labour 40/240).
     */
    @Test
    void interOrgPurchaseIsBrokenDownWithTheSellersStructure(@TempDir Path dir) throws Throwable {
        JSONObject data = taskData();
        // Element 2 of the "call" array is the parameter object; the tests mutate it in place, so
        // the edit is part of the JSON that write() saves.
        JSONObject params = data.getJSONArray("call").getJSONObject(2);
        params.put("calRange", "PURINBILL");
        // Both the buyer's account 201 and its org 110 are added to the relation ranges; otherwise
        // the buyer's purchase would fall outside the run.
        params.put("relationCostAccountIds", JSON.parse("[200, 201]"));
        params.put("relationCalOrgIds", JSON.parse("[100, 110]"));
        JSONObject entities = data.getJSONObject("entities");
        entities.getJSONArray("bos_org").add(JSON.parse("{id: 110, number: 'C2'}"));
        entities.getJSONArray("bos_org").add(JSON.parse("{id: 111, number: 'W11'}"));
        entities.getJSONArray("cal_bd_costaccount").add(JSON.parse("{id: 201, number: 'A2', calorg: 110, calpolicy: 210}"));
        entities.put("bos_org_relation", JSON.parse("[{fromview: '10', fromorg: 110, toview: '05', toorg: 111}]"));
        // Supplier 950's internal_company points at org 100, which ties the purchase to the seller
        // whose product structure is then used.
        entities.put("bd_supplier", JSON.parse("[{id: 950, number: 'SUP1', internal_company: 100}]"));
        // A single purchase-in record in period 11 for store 111: 2 units of P01 (3003) at a total
        // cost of 100.
        entities.put("cal_costrecord_subentity", JSON.parse("[{calorg: 110, costaccount: 201, period: 11, billstatus: 'C',"
                + " bizentityobject: 'im_purinbill', supplier: 950, storageorgunit: 111, bizbillid: 7501,"
                + " entry: [{material: 3003, baseqty: 2, actualcost: 100}]}]"));
        String file = write(dir, "costrec_purchase.json", data);
        Launcher.run(file);

        Map<String, DynamicObject> byPath = new HashMap<>();
        // Selecting header and entry fields together yields one row per entry, so headpurqty
        // repeats on every row and is asserted on each one.
        for (DynamicObject row : QueryServiceHelper.query("sca_costrecovry", "headpurqty,entryentity.treepath treepath,"
                + "entryentity.purqty purqty,entryentity.puramount puramount",
                new QFilter[]{new QFilter("org", "=", 110L), new QFilter("material", "=", 3003L)})) {
            assertDecimal("2", row.getBigDecimal("headpurqty"));
            byPath.put(row.getString("treepath"), row);
        }
        // Seller's P01 costs 240: S01's share is 100 × 200/240 = 83.33, and R01's is 100 × 160/240
        // = 66.67.
        assertDecimal("83.33", byPath.get("3003@3002").getBigDecimal("puramount"));
        // R01 per P01 is 16 kg / 5 = 3.2, and 2 units bought gives 6.4.
        assertDecimal("6.4", byPath.get("3003@3002@3001").getBigDecimal("purqty"));
        assertDecimal("66.67", byPath.get("3003@3002@3001").getBigDecimal("puramount"));
        // P01's own labour share is 100 × 40/240 = 16.67; the three amounts add back to 100.
        assertDecimal("16.67", byPath.get("3003@0").getBigDecimal("puramount"));
    }

    /**
     * With the previous structure in use, the current tree is rebuilt from the (user-editable) structure bills,
     * and an opening stock of 1 P01 at 48 in store 101 is broken down with it by both engines: 1.6 S01 at 40
     * (of which 3.2 kg R01 at 32) and labour 8 are added to the period's breakdown.
     */
    @Test
    void openingStockIsBrokenDownWithTheRebuiltStructure(@TempDir Path dir) throws Throwable {
        JSONObject data = taskData();
        JSONObject params = data.getJSONArray("call").getJSONObject(2);
        // Turns on usePreConstr so the tree is rebuilt from the sca_halfprdstructure bills below
        // rather than from the production data.
        params.put("usePreConstr", true);
        JSONObject entities = data.getJSONObject("entities");
        // S01 gets 2 kg R01 at 20 out of 25, and P01 gets 1.6 S01 at 40 plus labour 8 out of 48;
        // these ratios drive the expected 3.2 kg and 32.
        entities.put("sca_halfprdstructure", JSON.parse("["
                + "{org: 100, costaccount: 200, period: 11, billstatus: 'C', material: 3002, totalamount: 25, entryentity: ["
                + " {element: 501, subelement: 601, submaterial: 3001, isunabsorb: 'A', qty: 2, amount: 20},"
                + " {element: 502, subelement: 602, submaterial: 3002, isunabsorb: 'A', amount: 5}]},"
                + "{org: 100, costaccount: 200, period: 11, billstatus: 'C', material: 3003, totalamount: 48, entryentity: ["
                + " {element: 501, subelement: 601, submaterial: 3002, isunabsorb: 'A', qty: 1.6, amount: 40},"
                + " {element: 502, subelement: 602, submaterial: 3003, isunabsorb: 'A', amount: 8}]}]"));
        entities.getJSONArray("bos_org").add(JSON.parse("{id: 101, number: 'W1'}"));
        // Opening balance of 1 P01 at 48 in store 101; period and endperiod are given as period
        // numbers here, not as bd_period ids.
        entities.put("cal_bal", JSON.parse("[{calorg: 100, costaccount: 200, storageorgunit: 101, material: 3003, costsubelement: 601,"
                + " period: 202611, endperiod: 202612, baseqty: 1, actualcost: 48}]"));
        String file = write(dir, "costrec_opening.json", data);
        Launcher.run(file);

        Map<String, DynamicObject> byPath = byPath(QueryServiceHelper.query("sca_halfprdhide", "entryentity.treepath treepath,"
                + "entryentity.level level,entryentity.qty qty,entryentity.amount amount,entryentity.isleaf isleaf",
                new QFilter[]{new QFilter("material", "=", 3003L), new QFilter("period", "=", 11L)}));
        // Four rows: P01→S01, P01→S01→R01, S01's own cost under P01, and P01's own cost.
        assertEquals(4, byPath.size());
        // S01 has R01 below it, so it is not a leaf, while R01 at level 2 is a leaf.
        assertEquals("0", byPath.get("3003@3002").getString("isleaf"));
        DynamicObject raw = byPath.get("3003@3002@3001");
        assertEquals(2, raw.getInt("level"));
        // R01 under P01: 1.6 S01 × 2 kg = 3.2 kg, costing 40 × 20/25 = 32.
        assertDecimal("3.2", raw.getBigDecimal("qty"));
        assertDecimal("32", raw.getBigDecimal("amount"));
        assertOpeningRecovered();

        // Same file run through the older service method; the identical assertion afterwards means
        // the rerun replaces the totals rather than adding to them.
        Launcher.run(file, "method", CostRecoveryService.class.getName(), "costRecovery", params.toJSONString());
        assertOpeningRecovered();
    }

    /**
     * The period's own production (5 P01, 240) is added to the opening unit: headtotalamt is 240 +
     * 48 = 288.
     */
    private static void assertOpeningRecovered() {
        Map<String, DynamicObject> byPath = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_costrecovry", "headpreqty,headtotalamt,entryentity.treepath treepath,"
                + "entryentity.preqty preqty,entryentity.actqty actqty,entryentity.actamount actamount",
                new QFilter[]{new QFilter("material", "=", 3003L)})) {
            assertDecimal("1", row.getBigDecimal("headpreqty"));
            assertDecimal("288", row.getBigDecimal("headtotalamt"));
            byPath.put(row.getString("treepath"), row);
        }
        assertDecimal("3.2", byPath.get("3003@3002@3001").getBigDecimal("preqty"));
        // actqty is 16 kg from production plus 3.2 kg from opening stock, giving 19.2; actamount
        // is 160 + 32 = 192.
        assertDecimal("19.2", byPath.get("3003@3002@3001").getBigDecimal("actqty"));
        assertDecimal("192", byPath.get("3003@3002@3001").getBigDecimal("actamount"));
    }

    /** A product id that ends in the raw material's id (13001 and 3001) is no cycle in the material levels. */
    @Test
    void productIdEndingInTheRawMaterialsIdIsBrokenDown(@TempDir Path dir) throws Throwable {
        // The \b word boundaries replace only the whole id 3003, so ids that merely contain those
        // digits stay intact; every reference to P01 becomes 13001, whose digits end in R01's
        // 3001.
        JSONObject data = JSON.parseObject(taskData().toJSONString().replaceAll("\\b3003\\b", "13001"));
        Launcher.run(write(dir, "costrec_suffix.json", data));
        DynamicObject bill = BusinessDataServiceHelper.load("sca_costrecovry", "material,entryentity.treepath,"
                + "entryentity.actqty,entryentity.actamount", new QFilter[]{new QFilter("material", "=", 13001L)})[0];
        // The R01 row must still sit at path 13001@3002@3001 with the normal 16 kg at 160, as in
        // assertRecovered.
        DynamicObject raw = byPath(bill.getDynamicObjectCollection("entryentity")).get("13001@3002@3001");
        assertDecimal("16", raw.getBigDecimal("actqty"));
        assertDecimal("160", raw.getBigDecimal("actamount"));
    }

    /**
     * Store 101 receives 2 P01 at 96 on a staged transfer-in whose transfer-out (store 102) is dated in October,
     * while a second period type (of another account, with its own structure for store 102) also numbers its
     * periods 202610 and 202611: both engines take October of the current type, break the transfer down with
     * store 102's structure for November of that type and count it once.
     */
    @Test
    void stagedTransferInIsCountedOnceWhenPeriodTypesShareANumber(@TempDir Path dir) throws Throwable {
        JSONObject data = taskData();
        JSONObject params = data.getJSONArray("call").getJSONObject(2);
        params.put("calRange", "TRANSDIRBILL");
        JSONObject entities = data.getJSONObject("entities");
        // Two period types are declared; the loop that follows puts every fixture period into type
        // 1 before the second type's periods are added.
        entities.put("bd_periodtype", JSON.parse("[{id: 1, number: 'M'}, {id: 2, number: 'F'}]"));
        for (Object period : entities.getJSONArray("bd_period")) {
            ((JSONObject) period).put("periodtype", 1);
        }
        entities.getJSONArray("bd_period").add(JSON.parse("{id: 10, number: '202610', periodyear: 2026, periodnumber: 10,"
                + " begindate: '2026-10-01', enddate: '2026-10-31', periodtype: 1}"));
        // Type 2 periods 9 and 8 reuse the numbers 202610 and 202611 with shifted begin and end
        // dates, so looking a period up by number alone is ambiguous.
        entities.getJSONArray("bd_period").add(JSON.parse("{id: 9, number: '202610', periodyear: 2026, periodnumber: 10,"
                + " begindate: '2026-09-26', enddate: '2026-10-25', periodtype: 2}"));
        entities.getJSONArray("bd_period").add(JSON.parse("{id: 8, number: '202611', periodyear: 2026, periodnumber: 11,"
                + " begindate: '2026-10-26', enddate: '2026-11-25', periodtype: 2}"));
        entities.getJSONArray("bos_org").add(JSON.parse("{id: 101, number: 'W1'}"));
        entities.getJSONArray("bos_org").add(JSON.parse("{id: 102, number: 'W2'}"));
        // A staged transfer-in (transtype B) of 2 P01 at 96 into store 101 in period 11.
        entities.put("cal_costrecord_subentity", JSON.parse("[{calorg: 100, costaccount: 200, period: 11, billstatus: 'C',"
                + " bizentityobject: 'im_transinbill', transtype: 'B', calbilltype: 'IN', storageorgunit: 101, bizbillid: 7601,"
                + " entry: [{material: 3003, baseqty: 2, actualcost: 96}]}]"));
        // The transfer-in's source entry points at transfer-out 7701, whose biztime falls in both
        // type 1 period 10 and type 2 period 9.
        entities.put("im_transinbill", JSON.parse("[{id: 7601, outorg: 102,"
                + " billentry: [{srcbillid: 7701, srcbillentity: 'im_transoutbill'}]}]"));
        entities.put("im_transoutbill", JSON.parse("[{id: 7701, biztime: '2026-10-20'}]"));
        // Store 102 has two structures: account 200 in period 11 (1.6 S01, coefficient 0.8) and
        // account 201 in type 2 period 8 (1 S01, coefficient 0.5). Only the first may be used.
        entities.put("sca_halfprdhide", JSON.parse("[{org: 100, costaccount: 200, period: 11, billstatus: 'C', storageorgunit: 102,"
                + " material: 3003, totalamount: 48, entryentity: ["
                + " {level: 1, treepath: '3003@3002', element: 501, subelement: 601, submaterial: 3002, isunabsorb: 'A', qty: 1.6, amountcoeff: 0.8},"
                + " {level: 1, treepath: '3003@0', element: 502, subelement: 602, submaterial: 3003, isunabsorb: 'A', amountcoeff: 0.2}]},"
                + "{org: 100, costaccount: 201, period: 8, billstatus: 'C', storageorgunit: 102, material: 3003, totalamount: 48, entryentity: ["
                + " {level: 1, treepath: '3003@3002', element: 501, subelement: 601, submaterial: 3002, isunabsorb: 'A', qty: 1, amountcoeff: 0.5},"
                + " {level: 1, treepath: '3003@0', element: 502, subelement: 602, submaterial: 3003, isunabsorb: 'A', amountcoeff: 0.5}]}]"));
        String file = write(dir, "costrec_transin.json", data);
        Launcher.run(file);
        assertTransferredIn();
        // Second run with the older engine on the same file; the totals must come out the same,
        // not doubled.
        Launcher.run(file, "method", CostRecoveryService.class.getName(), "costRecovery", params.toJSONString());
        assertTransferredIn();
    }

    private static void assertTransferredIn() {
        DynamicObject bill = BusinessDataServiceHelper.load("sca_costrecovry", "headtransinqty,headtransinamt,"
                + "entryentity.treepath,entryentity.transinqty,entryentity.transinamount",
                new QFilter[]{new QFilter("material", "=", 3003L), new QFilter("storageorgunit", "=", 101L)})[0];
        // 2 and 96, not 4 and 192, show that the transfer is counted once.
        assertDecimal("2", bill.getBigDecimal("headtransinqty"));
        assertDecimal("96", bill.getBigDecimal("headtransinamt"));
        DynamicObject semi = byPath(bill.getDynamicObjectCollection("entryentity")).get("3003@3002");
        // With the account 200 structure: 2 × 1.6 = 3.2 S01 at 96 × 0.8 = 76.8. The account 201
        // structure would have given 2 and 48.
        assertDecimal("3.2", semi.getBigDecimal("transinqty"));
        assertDecimal("76.8", semi.getBigDecimal("transinamount"));
    }

    @Test
    void olderEngineGivesTheSameBreakdown() throws Throwable {
        // Passes the parameter object as its JSON text, taken straight from the unmodified
        // fixture.
        String params = taskData().getJSONArray("call").getString(2);
        Launcher.run(file("costrec_task.json"), "method", CostRecoveryService.class.getName(), "costRecovery", params);
        assertRecovered();
    }

    @Test
    void emptyRequiredParameterIsReportedAndNothingIsComputed() throws Throwable {
        // costrec_check.json leaves a required parameter empty; the assertions expect that
        // parameter to be nextPeriodId.
        Launcher.run(file("costrec_check.json"));
        // A null filter array queries every sca_costrecovry row, so any bill at all would fail the
        // test.
        assertTrue(QueryServiceHelper.query("sca_costrecovry", "id", null).isEmpty());
        DynamicObject record = BusinessDataServiceHelper.loadSingle(9001L, "sca_taskrecord");
        DynamicObject check = record.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("3", check.getString("substatus"));
        // The detail text is passed as the failure message so the actual report appears when the
        // check fails.
        assertTrue(check.getString("detail").contains("nextPeriodId"), check.getString("detail"));
        DynamicObject checkReport = BusinessDataServiceHelper.loadSingle(9102L, "sca_reductreport");
        assertNotNull(checkReport);
        assertEquals("3", checkReport.getDynamicObjectCollection("entryentity").get(0).getString("result"));
    }

    private static void assertRecovered() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("sca_costrecovry",
                "material,headqty,headtotalamt,entryentity.level,entryentity.treepath,entryentity.actqty,entryentity.actamount",
                new QFilter[]{new QFilter("material", "=", 3003L)});
        // Exactly one bill for P01, so the rows are neither duplicated nor split.
        assertEquals(1, bills.length);
        assertDecimal("5", bills[0].getBigDecimal("headqty"));
        assertDecimal("240", bills[0].getBigDecimal("headtotalamt"));
        Map<String, DynamicObject> byPath = byPath(bills[0].getDynamicObjectCollection("entryentity"));
        assertDecimal("200", byPath.get("3003@3002").getBigDecimal("actamount"));
        DynamicObject raw = byPath.get("3003@3002@3001");
        assertEquals(2, raw.getInt("level"));
        assertDecimal("16", raw.getBigDecimal("actqty"));
        assertDecimal("160", raw.getBigDecimal("actamount"));
        // S01's own labour of 40 sits under path 3003@3002@0, and P01's own labour of 40 under
        // 3003@0; 160 + 40 + 40 = 240.
        assertDecimal("40", byPath.get("3003@3002@0").getBigDecimal("actamount"));
        assertDecimal("40", byPath.get("3003@0").getBigDecimal("actamount"));
    }

    /**
     * compareTo ignores scale, so "2" matches 2.00 or 2.0000 from the database, and the failure
     * message shows both values.
     */
    private static void assertDecimal(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }
}
