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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.restore.function.DiffAllocSubCalcResultSaveFunction;
import kd.macc.sca.algox.restore.function.GroupGetOneDataFunction;
import standin.Launcher;
import standin.Store;

/**
 * Rules the difference allocation jobs rest on.
 */
class DiffCalcRulesTest {

    /** Runs rows through groupBy(keys).reduceGroup(function) in a job session. */
    private static DataSet reduce(RowMeta meta, List<Object[]> rows, String[] keys, GroupReduceFunction function) {
        JobSession session = AlgoX.createSession("DiffCalcRulesTest");
        DataSetX dsx = session.fromInput(new DataSetInput(Algo.create("test").createDataSet(rows, meta)))
                .groupBy(keys).reduceGroup(function);
        DataSetOutput output = new DataSetOutput(dsx.getRowMeta());
        dsx.output(output);
        session.commit(1, TimeUnit.MINUTES);
        return session.readDataSet(output.getId());
    }

    @Test
    void groupGetOneKeepsTheFirstRowOfEachGroup() {
        RowMeta meta = new RowMeta(new String[] {"costobject", "qty"}, new DataType[] {DataType.LongType, DataType.BigDecimalType});
        DataSet ds = reduce(meta, Arrays.asList(new Object[] {1L, BigDecimal.ONE}, new Object[] {1L, BigDecimal.TEN},
                new Object[] {2L, BigDecimal.TEN}), new String[] {"costobject"}, new GroupGetOneDataFunction());
        Map<Long, BigDecimal> qty = new HashMap<>();
        for (Row row : ds) {
            qty.put(row.getLong("costobject"), row.getBigDecimal("qty"));
        }
        assertEquals(2, qty.size());
        assertEquals(0, BigDecimal.ONE.compareTo(qty.get(1L)));
        assertEquals(0, BigDecimal.TEN.compareTo(qty.get(2L)));
    }

    /** Lower-level rows are written only for cost objects that have a result bill, and counted. */
    @Test
    void lowerLevelRowsGoToTheCostObjectsResultBill() {
        Store.reset();
        Store.load("{\"entities\":{\"sca_diffcalcresult\":[{\"id\":11,\"costobject\":701,\"period\":302}]}}");
        List<String> names = new ArrayList<>(Arrays.asList("batchgroupId", "type", "lot", "keycol", "costobject",
                "relacostobject", "material", "costelement", "costsubelement", "auxpty", "mversion", "configuredcode",
                "tracknumber", "project", "keycolid"));
        List<DataType> types = new ArrayList<>(Arrays.asList(DataType.IntegerType, DataType.StringType,
                DataType.StringType, DataType.StringType));
        List<Object> kept = new ArrayList<>(Arrays.asList(0, "1", " ", " ", 701L, 701L, 610L, 511L, 501L, 0L, 0L, 0L, 0L, 0L, 0L));
        while (types.size() < names.size()) {
            types.add(DataType.LongType);
        }
        for (String pre : new String[] {"start", "curr", "comp", "end", "total"}) {
            for (String field : DiffCalcHelper.stringArrUnion(DiffCalcHelper.STD_FIELD_ARR, DiffCalcHelper.DIFF_FIELD_ARR)) {
                names.add(pre + field);
                types.add(DataType.BigDecimalType);
                kept.add("currorddiff".equals(pre + field) ? new BigDecimal("12.5") : BigDecimal.ZERO);
            }
        }
        RowMeta meta = new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
        Object[] skipped = kept.toArray();
        skipped[4] = 799L;
        Map<Long, Long> resultIds = new HashMap<>();
        resultIds.put(701L, 11L);
        DataSet ds = reduce(meta, Arrays.asList(kept.toArray(), skipped), new String[] {"batchgroupId"},
                new DiffAllocSubCalcResultSaveFunction(resultIds, 302L, 100));
        assertEquals(1, ds.next().getInteger("size").intValue());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(11L, "sca_diffcalcresult");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity2").get(0);
        assertEquals(1, bill.getDynamicObjectCollection("entryentity2").size());
        assertEquals(0, new BigDecimal("12.5").compareTo(row.getBigDecimal("currorddiff2")));
        assertEquals(501L, row.getLong("subelement2.id"));
    }

    /** An error row written before its check report detail exists stops the step and ends up on that detail. */
    @Test
    void errorRowBeforeItsDetailStopsTheStep() {
        Store.reset();
        DiffCalcHelper.insertCalcErrorInfo(961L, 401L, "未获取差异分摊分配标准。");
        assertThrows(KDBizException.class, () -> DiffCalcHelper.isHasCheckDetail(new DiffCalcDataArgs(), 961L, "item"));
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(961L, "sca_checkreportdetail");
        assertEquals("未获取差异分摊分配标准。", detail.getDynamicObjectCollection("entryentity").get(0).getString("checkdetail"));
    }

    /** Runs the sample diffcalc.json with one more row of an entity. */
    private static Object runWith(Path dir, String entity, String row) throws Throwable {
        Path source = Paths.get(DiffCalcRulesTest.class.getResource("/restore/diffcalc.json").toURI());
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
        JSONObject entities = data.getJSONObject("entities");
        if (!entities.containsKey(entity)) {
            entities.put(entity, new JSONArray());
        }
        entities.getJSONArray(entity).add(JSON.parseObject(row));
        Path file = dir.resolve("diffcalc_more.json");
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        return Launcher.run(file.toString());
    }

    /** A legality check that fails stops the run before any allocation and links its check result. */
    @Test
    void failedLegalityCheckStopsTheRun(@TempDir Path dir) throws Throwable {
        DiffCalcResult result = (DiffCalcResult) runWith(dir, "cal_stdcostdiffbill", "{\"id\":899,\"billno\":\"SCD-UNAUDITED\","
                + "\"calorg\":101,\"costaccount\":201,\"bookdate\":\"2026-11-25\",\"billstatus\":\"A\",\"biztype\":\"B\"}");
        assertFalse(result.isAllSuccess());
        assertTrue(Store.rows("sca_purchdiffalloc").isEmpty());
        DynamicObject record = BusinessDataServiceHelper.loadSingle(581L, "sca_taskrecord");
        assertEquals("3", record.getString("status"));
        DynamicObject check = record.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> "3".equals(e.getString("substatus"))).findFirst().get();
        assertEquals("571", JSON.parseObject(check.getString("subparam")).getString("checkResultId"));
    }

    /** PA's 12.5, received 10 and issued 4 + 3.3 + 2.7, is spread 5, 4.13 and 3.37: the shares add up to 12.5. */
    @Test
    void issueSharesAddUpToThePool(@TempDir Path dir) throws Throwable {
        runWith(dir, "cal_costrecord_subentity", "{\"id\":849,\"calorg\":101,\"costaccount\":201,\"period\":302,"
                + "\"bookdate\":\"2026-11-29\",\"calbilltype\":\"OUT\",\"entry\":[{\"id\":869,\"material\":621,"
                + "\"accounttype\":\"D\",\"baseqty\":3.3},{\"id\":870,\"material\":621,\"accounttype\":\"D\",\"baseqty\":2.7}]}");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cal_stdcostdiffbill", "entryentity.adjustamt amt",
                new QFilter[] {new QFilter("biztype", "=", "B"), new QFilter("entryentity.material", "=", 621L)})) {
            total = total.add(row.getBigDecimal("amt"));
        }
        assertEquals(0, new BigDecimal("12.5").compareTo(total));
    }

    /** The previous period's closing amount of a lower-level row opens this period's row. */
    @Test
    void previousClosingOpensThePeriod(@TempDir Path dir) throws Throwable {
        runWith(dir, "sca_diffcalcresult", "{\"id\":991,\"org\":101,\"costaccount\":201,\"period\":301,\"costobject\":702,"
                + "\"entryentity2\":[{\"type2\":\"1\",\"relacostobject2\":702,\"material2\":621,\"element2\":511,"
                + "\"subelement2\":501,\"endqty2\":2,\"endamt2\":120}]}");
        DynamicObject row = QueryServiceHelper.queryOne("sca_diffcalcresult", "entryentity2.startamt2 startamt,entryentity2.endamt2 endamt",
                new QFilter[] {new QFilter("period", "=", 302L), new QFilter("costobject", "=", 702L),
                    new QFilter("entryentity2.type2", "=", "1")});
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("startamt")));
        assertEquals(0, new BigDecimal("360").compareTo(row.getBigDecimal("endamt")));
    }
}
