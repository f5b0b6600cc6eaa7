/*
 * Tests rules the difference jobs depend on: an error row written through DiffCalcHelper before
 * its check detail exists, a failed legality check stopping the run, and a previous closing amount
 * carried into the next period. The last two tests build their fixture with runWith. runWith adds
 * one row to an entity array of diffcalc.json, writes the result into the JUnit temp directory and
 * runs Launcher on that copy, so the shared resource stays unchanged between tests.
 */
package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import standin.Launcher;
import standin.Store;

/**
 * Rules the difference allocation jobs rest on.
 */
class DiffCalcRulesTest {

    /** An error row written before its check report detail exists stops the step and ends up on that detail. */
    @Test
    void errorRowBeforeItsDetailStopsTheStep() {
        // No fixture is launched here; the test works directly on the store after Store.reset.
        Store.reset();
        // The error is written for detail 961 and cost object 401 first; the later
        // isHasCheckDetail call for that detail throws KDBizException, and detail 961 then holds
        // the same message in its first entry.
        DiffCalcHelper.insertCalcErrorInfo(961L, 401L, "未获取差异分摊分配标准。");
        assertThrows(KDBizException.class, () -> DiffCalcHelper.isHasCheckDetail(new DiffCalcDataArgs(), 961L, "item"));
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(961L, "sca_checkreportdetail");
        assertEquals("未获取差异分摊分配标准。", detail.getDynamicObjectCollection("entryentity").get(0).getString("checkdetail"));
    }

    /** Runs the sample diffcalc.json with one more row of an entity. */
    private static Object runWith(Path dir, String entity, String row) throws Throwable {
        // The fixture is read as UTF-8 text and parsed, so the added row lands in the same
        // "entities" layout Launcher reads.
        Path source = Paths.get(DiffCalcRulesTest.class.getResource("/restore/diffcalc.json").toURI());
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
        JSONObject entities = data.getJSONObject("entities");
        // An entity the sample lacks, such as sca_diffcalcresult, gets an empty array first so add
        // has a target.
        if (!entities.containsKey(entity)) {
            entities.put(entity, new JSONArray());
        }
        entities.getJSONArray(entity).add(JSON.parseObject(row));
        Path file = dir.resolve("diffcalc_more.json");
        // The file is always named diffcalc_more.json, but each test receives its own temp
        // directory, so runs don't share it.
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        return Launcher.run(file.toString());
    }

    /** A legality check that fails stops the run before any allocation and links its check result. */
    @Test
    void failedLegalityCheckStopsTheRun(@TempDir Path dir) throws Throwable {
        // Adds bill 899 in org 101 and account 201 with billstatus "A" (numbered SCD-UNAUDITED),
        // which makes the check of audited difference bills fail.
        DiffCalcResult result = (DiffCalcResult) runWith(dir, "cal_stdcostdiffbill", "{\"id\":899,\"billno\":\"SCD-UNAUDITED\","
                + "\"calorg\":101,\"costaccount\":201,\"bookdate\":\"2026-11-25\",\"billstatus\":\"A\",\"biztype\":\"B\"}");
        assertFalse(result.isAllSuccess());
        // No sca_purchdiffalloc rows exist, showing allocation never started.
        assertTrue(Store.rows("sca_purchdiffalloc").isEmpty());
        DynamicObject record = BusinessDataServiceHelper.loadSingle(581L, "sca_taskrecord");
        assertEquals("3", record.getString("status"));
        // The entry with substatus "3" is the failed check step; its subparam JSON holds
        // checkResultId as the string "571".
        DynamicObject check = record.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> "3".equals(e.getString("substatus"))).findFirst().get();
        assertEquals("571", JSON.parseObject(check.getString("subparam")).getString("checkResultId"));
    }

    /** The previous period's closing amount of a lower-level row opens this period's row. */
    @Test
    void previousClosingOpensThePeriod(@TempDir Path dir) throws Throwable {
        // Adds a period-301 result for 702 with one type-1 line closing at quantity 2 and amount
        // 120; the run itself works on period 302.
        runWith(dir, "sca_diffcalcresult", "{\"id\":991,\"org\":101,\"costaccount\":201,\"period\":301,\"costobject\":702,"
                + "\"entryentity2\":[{\"type2\":\"1\",\"relacostobject2\":702,\"material2\":621,\"element2\":511,"
                + "\"subelement2\":501,\"endqty2\":2,\"endamt2\":120}]}");
        DynamicObject row = QueryServiceHelper.queryOne("sca_diffcalcresult", "entryentity2.startamt2 startamt,entryentity2.endamt2 endamt",
                new QFilter[] {new QFilter("period", "=", 302L), new QFilter("costobject", "=", 702L),
                    new QFilter("entryentity2.type2", "=", "1")});
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("startamt")));
        // Closing 360 is the opening 120 plus 240, the 4 PA at 60 issued to 702, with nothing
        // finished to take it out.
        assertEquals(0, new BigDecimal("360").compareTo(row.getBigDecimal("endamt")));
    }
}
