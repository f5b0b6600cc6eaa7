/*
 * Runs the difference calculation through Launcher on JSON fixtures under /restore and checks what
 * the run leaves in storage. The stored data checked covers lower-level order differences per cost
 * object in sca_diffcalcresult, the cal_stdcostdiffbill lines for material 621, sca_purchdiffalloc
 * rows and the status of task record 581. Each test starts the run with a fixture name and then
 * reads results back through QueryServiceHelper or BusinessDataServiceHelper. downDiffs sums one
 * entryentity2 field per cost object, and assertDecimal compares amounts by value. The cases are a
 * sequential run on two data forms, a parallel run with batch tasks, a missing cost account and a
 * legality check that fails.
 */
package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import standin.Launcher;
import standin.Store;

/**
 * Difference allocation and its legality check from their start. Sample data: raw material M1 (10 at 5)
 * is issued to cost object 701 (product PA, all 10 finished and received) with an order difference of 12.5
 * on the issue; 4 of the 10 PA
 * (at 60) are issued to cost object 702 (product PB, nothing finished), so PA's issue takes 4/10 of the
 * 12.5 transferred out of 701: 5.
 */
class DiffCalcEngineJobTest {

    /**
     * Resolves the named classpath resource under /restore to a file path and passes it to
     * Launcher.run; a missing resource fails with NullPointerException at toURI. Callers cast the
     * result to DiffCalcResult, but a run that stops early returns null, as the missing-account
     * test shows.
     */
    private static Object run(String name) throws Throwable {
        return Launcher.run(Paths.get(DiffCalcEngineJobTest.class.getResource("/restore/" + name).toURI()).toString());
    }

    /** cost object -> current order difference of its lower-level rows (type 1) */
    private static Map<Long, BigDecimal> downDiffs(String field) {
        // The query yields one row per matching entryentity2 line, so a cost object with several
        // type-1 lines appears several times; merge with BigDecimal::add sums them, for example 3
        // and 2 for cost object 702 give 5. A cost object with no type-1 line is absent and get
        // returns null.
        Map<Long, BigDecimal> diffs = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_diffcalcresult",
                "costobject,entryentity2." + field + " amt", new QFilter("entryentity2.type2", "=", "1").toArray())) {
            diffs.merge(row.getLong("costobject"), row.getBigDecimal("amt"), BigDecimal::add);
        }
        return diffs;
    }

    /**
     * compareTo ignores scale, so "12.5" matches 12.50 where equals would fail; the message shows
     * both values.
     */
    private static void assertDecimal(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /** diffcalc_bizgroup.json: the same data with the group records read through fi/cal (enable_bizgroup_model). */
    @ParameterizedTest
    @ValueSource(strings = {"diffcalc.json", "diffcalc_bizgroup.json"})
    void differencesReachCostObjectsOnTwoLevels(String file) throws Throwable {
        DiffCalcResult result = (DiffCalcResult) run(file);
        assertTrue(result.isAllSuccess());
        // 701 takes M1's whole 12.5; 702 takes 4/10 of the 12.5 transferred out of 701 with PA,
        // which is 5.
        Map<Long, BigDecimal> curr = downDiffs("currorddiff2");
        assertDecimal("12.5", curr.get(701L));
        assertDecimal("5", curr.get(702L));
        // 701 is finished: its difference is completed and transferred to PA's receipt; 702 keeps it in WIP
        assertDecimal("12.5", downDiffs("comporddiff2").get(701L));
        // Nothing of PB is finished, so 702's closing difference equals its current 5.
        assertDecimal("5", downDiffs("endorddiff2").get(702L));
        // The biztype "A" bill line carries the 12.5 completed out of 701 and links to inventory
        // entry 868; the "B" line below carries the 5 on the issue, entry 862.
        DynamicObject out = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "entryentity.adjustamt amt,entryentity.invbillentryid rentry",
                new QFilter[] {new QFilter("biztype", "=", "A"), new QFilter("entryentity.material", "=", 621L)});
        assertDecimal("12.5", out.getBigDecimal("amt"));
        assertEquals(868L, out.getLong("rentry"));
        DynamicObject issue = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "entryentity.adjustamt amt,entryentity.invbillentryid rentry",
                new QFilter[] {new QFilter("biztype", "=", "B"), new QFilter("entryentity.material", "=", 621L)});
        assertDecimal("5", issue.getBigDecimal("amt"));
        assertEquals(862L, issue.getLong("rentry"));
        // The allocation row on the receiving cost object 702 has biztype "01" and a total equal
        // to its 5.
        DynamicObject alloc = QueryServiceHelper.queryOne("sca_purchdiffalloc", "biztype,difftotal",
                new QFilter("becostobject", "=", 702L).toArray());
        assertEquals("01", alloc.getString("biztype"));
        assertDecimal("5", alloc.getBigDecimal("difftotal"));
        // Task record 581 ends in status "4" after this run, against "3" in the tests below where
        // a step fails.
        assertEquals("4", BusinessDataServiceHelper.loadSingle(581L, "sca_taskrecord").getString("status"));
    }

    @Test
    void parallelRunDispatchesTheBatchTasks() throws Throwable {
        DiffCalcResult result = (DiffCalcResult) run("diffcalc_parallel.json");
        assertTrue(result.isAllSuccess());
        // 2 allocation batches, 1 transfer-out batch, 2 result batches, 10 result checks
        assertEquals(15, Store.rows("sch_task").size());
        assertTrue(Store.rows("sch_task").stream().allMatch(t -> "COMPLETED".equals(t.getString("status"))));
        // No sca_parparam rows remain once the parallel run has finished.
        assertEquals(0, Store.rows("sca_parparam").size());
        Map<Long, BigDecimal> curr = downDiffs("currorddiff2");
        // Seven cost objects carry type-1 rows in this fixture; 707 sums to 17.5 and 702 still
        // gets its 5.
        assertEquals(7, curr.size());
        assertDecimal("17.5", curr.get(707L));
        assertDecimal("5", curr.get(702L));
    }

    @Test
    void missingCostAccountIsReportedOnTheTaskRecord() throws Throwable {
        // With no cost account the run returns null instead of a DiffCalcResult; the failure shows
        // only on the task record.
        assertNull(run("diffcalc_noaccount.json"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(581L, "sca_taskrecord");
        assertEquals("3", record.getString("status"));
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(1, entry.getInt("seq"));
        assertEquals("3", entry.getString("substatus"));
        // The first entry's tag names the missing cost account ("成本账簿").
        assertTrue(entry.getString("subparam_tag").contains("成本账簿"));
    }

    @Test
    void checkRunReportsTheFailingItem() throws Throwable {
        DiffCalcResult result = (DiffCalcResult) run("diffcheck.json");
        assertFalse(result.isAllSuccess());
        Map<String, Boolean> passed = new HashMap<>();
        for (DynamicObject item : QueryServiceHelper.query("cad_calccheckresult", "checkitemname,pass",
                new QFilter("checkresultid", "=", 571L).toArray())) {
            passed.put(item.getString("checkitemname"), item.getBoolean("pass"));
        }
        // Check result 571 holds five items; only "Difference bills audited" fails, so exactly
        // four pass.
        assertEquals(5, passed.size());
        assertFalse(passed.get("Difference bills audited"));
        assertEquals(4, passed.values().stream().filter(p -> p).count());
        // The failed check sets the report's type to "3", yet the task record itself still ends in
        // status "4".
        assertEquals("3", BusinessDataServiceHelper.loadSingle(571L, "sca_restore_calcreport").getString("type"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(581L, "sca_taskrecord");
        assertEquals("4", record.getString("status"));
        // nextpagepara is a JSON string whose checkResultId points the record at check result 571.
        assertEquals(571L, JSON.parseObject(record.getString("nextpagepara")).getLongValue("checkResultId"));
    }
}
