/*
 * End-to-end tests that run the calculation from JSON data files through Launcher and then query
 * the entities it wrote. run(String) loads a classpath resource, while run(JSONObject) first
 * writes edited data to a temporary file, so tests can combine or alter fixtures. The sum helper
 * adds an amount field per cost object for the assertions. Each test checks the returned value,
 * the saved bills, the task record or the stored check results.
 */
package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcResult;
import standin.Launcher;

/**
 * 每个任务经由启动器调用 CostCalcEngine，检查返回结果与写入的数据
 */
class CostCalcEngineTest {

    static Object run(String file) throws Throwable {
        // The file is resolved from the test classpath root. The returned object depends on the
        // task in the file: the tests cast it either to CostCalcResult or to a JSON string.
        return Launcher.run(Paths.get(CostCalcEngineTest.class.getResource("/" + file).toURI()).toString());
    }

    /** 成本核算对象 -> 某计算类型、数据类型分录的金额合计 */
    static Map<Long, BigDecimal> sum(String entity, String amountField, QFilter filter) {
        Map<Long, BigDecimal> sums = new HashMap<>();
        // The field is aliased "amount" so any path can be read the same way, and matching rows of
        // the same cost object are added together by merge.
        for (DynamicObject row : QueryServiceHelper.query(entity, "costobject," + amountField + " amount",
                new QFilter[] { filter })) {
            sums.merge(row.getLong("costobject"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        return sums;
    }

    /**
     * Amounts are compared with compareTo, so 240 and 240.00 count as equal regardless of scale.
     */
    @Test
    void finishCalcSavesMaterialAndAbsorbedFee() throws Throwable {
        CostCalcResult result = (CostCalcResult) run("costcalc-finish.json");
        assertTrue(result.isAllSuccess());
        // Two bills are expected, matching the two cost objects asserted below.
        assertEquals(2, result.getCalcResultIds().size());
        // 吸收制造费用：2 / 3 小时 × 60 分钟 × 每分钟 2 元（价目 120 元/小时）
        Map<Long, BigDecimal> absorbed = sum("sca_calcresult", "entryentity.pdcurramount",
                new QFilter("entryentity.caltype", "=", "4").and(new QFilter("entryentity.datatype", "=", "3")));
        assertEquals(0, new BigDecimal("240").compareTo(absorbed.get(2001L)));
        assertEquals(0, new BigDecimal("360").compareTo(absorbed.get(2002L)));
        // 未分配的公共材料 MA-2（10 个 200 元）按计划产出数量 40 : 60 分配：80 / 120
        Map<Long, BigDecimal> allocated = sum("sca_calcresult", "entryentity.pdcurramount",
                new QFilter("entryentity.caltype", "=", "3").and(new QFilter("entryentity.datatype", "=", "1"))
                        .and(new QFilter("entryentity.material", "=", 9002L)));
        // 200 × 40 / 100 = 80 for cost object 2001, and 200 × 60 / 100 = 120 for 2002.
        assertEquals(0, new BigDecimal("80").compareTo(allocated.get(2001L)));
        assertEquals(0, new BigDecimal("120").compareTo(allocated.get(2002L)));
        // 期末 = 期初 + 本期 - 完工：材料 500 + 80 + 制造费用 240
        Map<Long, BigDecimal> end = sum("sca_calcresult", "entryentity.pdendamount",
                new QFilter("entryentity.caltype", "=", "3").and(new QFilter("entryentity.datatype", "=", "1")));
        assertEquals(0, new BigDecimal("820").compareTo(end.get(2001L)));
        assertEquals(0, new BigDecimal("780").compareTo(end.get(2002L)));
    }

    /**
     * Parses a fixture as UTF-8 JSON so a test can edit it before calling run(JSONObject).
     */
    static JSONObject data(String file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(
                Paths.get(CostCalcEngineTest.class.getResource("/" + file).toURI())), "UTF-8"));
    }

    /** 把改过的数据写入临时文件后运行 */
    static Object run(JSONObject data) throws Throwable {
        Path file = Files.createTempFile("costcalc", ".json");
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        Object result = Launcher.run(file.toString());
        // The file is deleted only after Launcher returns normally; if the run throws, the
        // temporary file is left behind.
        Files.delete(file);
        return result;
    }

    @Test
    void periodEndCalcCreatesUnabsorbedDiff() throws Throwable {
        CostCalcResult result = (CostCalcResult) run("costcalc-periodend.json");
        assertTrue(result.isAllSuccess());
        // 未吸收 = 分配 700 / 400 - 吸收 240 / 360
        Map<Long, BigDecimal> unAbsorbed = sum("sca_unabsorbdiff", "entryentity.amount", new QFilter("difftype", "=", "4"));
        // 700 - 240 = 460 for cost object 2001, and 400 - 360 = 40 for 2002.
        assertEquals(0, new BigDecimal("460").compareTo(unAbsorbed.get(2001L)));
        assertEquals(0, new BigDecimal("40").compareTo(unAbsorbed.get(2002L)));
    }

    @Test
    void finishCalcCheckReportsFailingCheck() throws Throwable {
        // The returned value is ignored; the test looks only at stored check result 1701, report
        // 1901 and the calc result table.
        run("costcalc-check.json");
        DynamicObject check = QueryServiceHelper.queryOne("cad_calccheckresult", "pass,checkitem",
                new QFilter[] { new QFilter("checkitem", "=", 1701L) });
        assertFalse(check.getBoolean("pass"));
        DynamicObject report = QueryServiceHelper.queryOne("sca_calcreport", "type",
                new QFilter[] { new QFilter("id", "=", 1901L) });
        assertEquals("3", report.getString("type"));
        // An empty calc result table shows that no bill was saved after the failing check.
        assertTrue(QueryServiceHelper.query("sca_calcresult", "id", new QFilter[0]).isEmpty());
    }

    @Test
    void autoFinishCalcRunsUnlockedAccountsOnly() throws Throwable {
        // Auto finish returns a JSON string whose calcExec object maps a cost account id to a
        // count.
        String json = (String) run("costcalc-autofinish.json");
        assertEquals(2, JSON.parseObject(json).getJSONObject("calcExec").getIntValue("3001"));
        assertEquals(2, QueryServiceHelper.query("sca_autocalclog", "id",
                new QFilter[] { new QFilter("status", "=", "1") }).size());
        // 账簿被别的计算锁定：不计算，日志失败，别的计算持有的锁不被释放
        json = (String) run("costcalc-locked.json");
        assertTrue(JSON.parseObject(json).getJSONObject("calcExec").isEmpty());
        assertEquals(2, QueryServiceHelper.query("sca_autocalclog", "id",
                new QFilter[] { new QFilter("status", "=", "2") }).size());
        assertTrue(QueryServiceHelper.exists("sca_calcmutex", 2301L));
    }

    /** 同一账簿下期的日志不并入本期的计算，留待下次 */
    @Test
    void autoFinishCalcLeavesLogOfAnotherPeriod() throws Throwable {
        // The added log has period 202402, yet the count for account 3001 stays at 2 and the log's
        // status remains "0".
        JSONObject data = data("costcalc-autofinish.json");
        data.getJSONObject("entities").getJSONArray("sca_autocalclog").add(JSON.parse(
                "{id: 2203, org: 100001, costaccount: 3001, period: 202402, costobject: 2002, opertype: 'close', status: '0'}"));
        assertEquals(2, JSON.parseObject((String) run(data)).getJSONObject("calcExec").getIntValue("3001"));
        assertEquals("0", QueryServiceHelper.queryOne("sca_autocalclog", "status",
                new QFilter[] { new QFilter("id", "=", 2203L) }).getString("status"));
    }

    @Test
    void failingCheckStopsFinishCalc() throws Throwable {
        JSONObject data = data("costcalc-finish.json");
        JSONObject check = data("costcalc-check.json");
        JSONObject entities = data.getJSONObject("entities");
        // Replaces the finish fixture's period, check item and cost confirm data with those of the
        // check fixture, so the finish run meets the failing check.
        for (String entity : new String[] { "bd_period", "cad_calccheckitem", "sca_costconfirm" }) {
            entities.put(entity, check.getJSONObject("entities").getJSONArray(entity));
        }
        CostCalcResult result = (CostCalcResult) run(data);
        // No calc result ids and no resource absorb bills show that the steps after checking did
        // not run.
        assertTrue(result.getCalcResultIds().isEmpty());
        assertFalse(QueryServiceHelper.exists("sca_resourceabsorb", new QFilter[0]));
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status",
                new QFilter[] { new QFilter("id", "=", result.getTaskRecordId()) });
        assertEquals("3", record.getString("status"));
    }

    /**
     * 空白文本 "" 与 " " 是同一个值：齿轮 7201 的铁 7901 的分项行只有一行，期末 150 + 400 - 375 = 175；
     * 没有凭证的旧吸收费用单（3 小时 270）被替换为 4 小时 × 90 = 360
     */
    @Test
    void finishCalcKeepsOneRowPerMaterialAndReplacesUnpostedAbsorbBill() throws Throwable {
        // The filter on cost object, cal type 3, data type 2 and material 7901 must match exactly
        // one row after the rerun.
        run("costcalc-finish-rerun.json");
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_calcresult", "entryentity.pdendamount amount",
                new QFilter[] { new QFilter("costobject", "=", 7201L), new QFilter("entryentity.caltype", "=", "3"),
                        new QFilter("entryentity.datatype", "=", "2"), new QFilter("entryentity.material", "=", 7901L) });
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("175").compareTo(rows.get(0).getBigDecimal("amount")));
        Map<Long, BigDecimal> absorbed = sum("sca_calcresult", "entryentity.pdcurramount",
                new QFilter("entryentity.caltype", "=", "4").and(new QFilter("entryentity.datatype", "=", "3")));
        assertEquals(0, new BigDecimal("360").compareTo(absorbed.get(7201L)));
    }

    /**
     * 没有凭证的旧未吸收差异单被删除，有凭证的保留；计算结果的未吸收为分配 - 吸收，本次检查全部通过；
     * 采购价差 100 按 耗用 20 /（发出 20 + 期末 30）转出 40，按耗用 12 : 8 分配 24 / 16
     */
    @Test
    void periodEndCalcReplacesUnpostedDiffBillAndPassesItsChecks() throws Throwable {
        // Worked numbers: 100 × 20 / (20 + 30) = 40 is moved out; 40 × 12 / 20 = 24 goes to cost
        // object 7202 and 40 × 8 / 20 = 16 to 7201.
        CostCalcResult result = (CostCalcResult) run("costcalc-periodend-posted.json");
        assertTrue(result.isAllSuccess());
        assertFalse(QueryServiceHelper.exists("sca_unabsorbdiff", 7281L));
        assertTrue(QueryServiceHelper.exists("sca_unabsorbdiff", 7282L));
        // "7" is the status CalcCheckAction passes when there are reminders but no failures, so an
        // empty result means no check ended with reminders only.
        assertTrue(QueryServiceHelper.query("sca_taskrecord", "id",
                new QFilter[] { new QFilter("entryentity.substatus", "=", "7") }).isEmpty());
        DynamicObject alloc = QueryServiceHelper.queryOne("sca_purchdiffalloc", "difftotal", new QFilter[0]);
        assertEquals(0, new BigDecimal("40").compareTo(alloc.getBigDecimal("difftotal")));
        Map<Long, BigDecimal> allocated = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_purchdiffalloc",
                "entryentity.costobject costobject,entryentity.amount amount", new QFilter[0])) {
            // put keeps one amount per cost object, so a second entry for the same cost object
            // would replace the first.
            allocated.put(row.getLong("costobject"), row.getBigDecimal("amount"));
        }
        assertEquals(0, new BigDecimal("16").compareTo(allocated.get(7201L)));
        assertEquals(0, new BigDecimal("24").compareTo(allocated.get(7202L)));
    }

    /** 已生成凭证的差异单（-25）正好抵消分配 - 吸收：不再生成差异单，计算结果单仍写入未吸收 -25 */
    @Test
    void periodEndCalcWritesUnabsorbedAmountCoveredByPostedBill() throws Throwable {
        JSONObject data = data("costcalc-periodend-posted.json");
        // Sets the first entry of the fixture's second unabsorbed diff bill to -25 before running.
        data.getJSONObject("entities").getJSONArray("sca_unabsorbdiff").getJSONObject(1).getJSONArray("entryentity")
                .getJSONObject(0).put("amount", -25);
        assertTrue(((CostCalcResult) run(data)).isAllSuccess());
        // Exactly one bill for cost object 7202 means no new diff bill was generated next to the
        // existing one.
        assertEquals(1, QueryServiceHelper.query("sca_unabsorbdiff", "id",
                new QFilter[] { new QFilter("costobject", "=", 7202L) }).size());
        Map<Long, BigDecimal> unabsorbed = sum("sca_calcresult", "unabsorbentry.mfgpdcurramt",
                new QFilter("unabsorbentry.mfgtype", "=", "5"));
        assertEquals(0, new BigDecimal("-25").compareTo(unabsorbed.get(7202L)));
    }
}
