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
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import standin.Launcher;

/**
 * 每个任务经由启动器调用 CostCalcEngine，检查返回结果与写入的数据
 */
class CostCalcEngineTest {

    static Object run(String file) throws Throwable {
        return Launcher.run(Paths.get(CostCalcEngineTest.class.getResource("/" + file).toURI()).toString());
    }

    /** 成本核算对象 -> 某计算类型、数据类型分录的金额合计 */
    static Map<Long, BigDecimal> sum(String entity, String amountField, QFilter filter) {
        Map<Long, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "costobject," + amountField + " amount",
                new QFilter[] { filter })) {
            sums.merge(row.getLong("costobject"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        return sums;
    }

    @Test
    void finishCalcSavesMaterialAndAbsorbedFee() throws Throwable {
        CostCalcResult result = (CostCalcResult) run("costcalc-finish.json");
        assertTrue(result.isAllSuccess());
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
        assertEquals(0, new BigDecimal("80").compareTo(allocated.get(2001L)));
        assertEquals(0, new BigDecimal("120").compareTo(allocated.get(2002L)));
        // 期末 = 期初 + 本期 - 完工：材料 500 + 80 + 制造费用 240
        Map<Long, BigDecimal> end = sum("sca_calcresult", "entryentity.pdendamount",
                new QFilter("entryentity.caltype", "=", "3").and(new QFilter("entryentity.datatype", "=", "1")));
        assertEquals(0, new BigDecimal("820").compareTo(end.get(2001L)));
        assertEquals(0, new BigDecimal("780").compareTo(end.get(2002L)));
    }

    static JSONObject data(String file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(
                Paths.get(CostCalcEngineTest.class.getResource("/" + file).toURI())), "UTF-8"));
    }

    /** 把改过的数据写入临时文件后运行 */
    static Object run(JSONObject data) throws Throwable {
        Path file = Files.createTempFile("costcalc", ".json");
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        Object result = Launcher.run(file.toString());
        Files.delete(file);
        return result;
    }

    @Test
    void finishCalcRerunGivesSameResult() throws Throwable {
        run("costcalc-finish.json");
        QFilter matCalType = new QFilter("entryentity.caltype", "=", "3");
        Map<Long, BigDecimal> first = sum("sca_calcresult", "entryentity.pdendamount", matCalType);
        CostCalcArgs args = data("costcalc-finish.json").getJSONArray("call").getJSONObject(3).toJavaObject(CostCalcArgs.class);
        new CostCalcEngine().finishCalc(args);
        Map<Long, BigDecimal> second = sum("sca_calcresult", "entryentity.pdendamount", matCalType);
        for (Long costObject : new Long[] { 2001L, 2002L }) {
            assertEquals(0, first.get(costObject).compareTo(second.get(costObject)));
        }
    }

    @Test
    void parallelFinishCalcReturnsCalcResultIds() throws Throwable {
        JSONObject data = data("costcalc-finish.json");
        data.getJSONObject("entities").put("cad_bgparam",
                JSON.parseArray("[{\"id\": 99, \"key\": \"scaCalcParallel\", \"value\": \"1\"}]"));
        CostCalcResult result = (CostCalcResult) run(data);
        assertEquals(Set.of(1401L, 1402L), result.getCalcResultIds());
    }

    @Test
    void periodEndCalcCreatesUnabsorbedDiff() throws Throwable {
        CostCalcResult result = (CostCalcResult) run("costcalc-periodend.json");
        assertTrue(result.isAllSuccess());
        // 未吸收 = 分配 700 / 400 - 吸收 240 / 360
        Map<Long, BigDecimal> unAbsorbed = sum("sca_unabsorbdiff", "entryentity.amount", new QFilter("difftype", "=", "4"));
        assertEquals(0, new BigDecimal("460").compareTo(unAbsorbed.get(2001L)));
        assertEquals(0, new BigDecimal("40").compareTo(unAbsorbed.get(2002L)));
    }

    @Test
    void finishCalcCheckReportsFailingCheck() throws Throwable {
        run("costcalc-check.json");
        DynamicObject check = QueryServiceHelper.queryOne("cad_calccheckresult", "pass,checkitem",
                new QFilter[] { new QFilter("checkitem", "=", 1701L) });
        assertFalse(check.getBoolean("pass"));
        DynamicObject report = QueryServiceHelper.queryOne("sca_calcreport", "type",
                new QFilter[] { new QFilter("id", "=", 1901L) });
        assertEquals("3", report.getString("type"));
        assertTrue(QueryServiceHelper.query("sca_calcresult", "id", new QFilter[0]).isEmpty());
    }

    @Test
    void autoFinishCalcMarksLogsSuccessful() throws Throwable {
        String json = (String) run("costcalc-autofinish.json");
        assertEquals(2, JSON.parseObject(json).getJSONObject("calcExec").getIntValue("3001"));
        assertEquals(2, QueryServiceHelper.query("sca_autocalclog", "id",
                new QFilter[] { new QFilter("status", "=", "1") }).size());
    }

    @Test
    void autoFinishCalcSkipsLockedAccount() throws Throwable {
        String json = (String) run("costcalc-locked.json");
        assertTrue(JSON.parseObject(json).getJSONObject("calcExec").isEmpty());
        assertEquals(2, QueryServiceHelper.query("sca_autocalclog", "id",
                new QFilter[] { new QFilter("status", "=", "2") }).size());
        // 别的计算持有的锁不被释放
        assertTrue(QueryServiceHelper.exists("sca_calcmutex", 2301L));
    }
}
