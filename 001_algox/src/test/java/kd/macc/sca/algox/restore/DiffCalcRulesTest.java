package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.restore.function.DiffAllocSubCalcResultSaveFunction;
import kd.macc.sca.algox.restore.function.GroupGetOneDataFunction;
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
    void runWithoutFailureReturnsASuccessfulResult() {
        CostCalcResultManager manager = new CostCalcResultManager();
        DiffCalcResult result = manager.getResult();
        assertTrue(result.isAllSuccess());
        assertSame(result, manager.getResult());
        assertNotSame(result, manager.buildResult());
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
        String[] names = {"batchgroupId", "type", "costobject", "relacostobject", "material", "currorddiff", "currqty"};
        DataType[] types = {DataType.IntegerType, DataType.StringType, DataType.LongType, DataType.LongType,
            DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType};
        String[] all = new String[names.length + 10];
        DataType[] allTypes = new DataType[all.length];
        System.arraycopy(names, 0, all, 0, names.length);
        System.arraycopy(types, 0, allTypes, 0, types.length);
        String[] dims = {"costelement", "costsubelement", "auxpty", "mversion", "configuredcode", "tracknumber", "project", "keycolid", "lot", "keycol"};
        for (int i = 0; i < dims.length; i++) {
            all[names.length + i] = dims[i];
            allTypes[names.length + i] = i < 8 ? DataType.LongType : DataType.StringType;
        }
        RowMeta meta = new RowMeta(all, allTypes);
        Object[] kept = {0, "1", 701L, 701L, 610L, new BigDecimal("12.5"), BigDecimal.TEN, 511L, 501L, 0L, 0L, 0L, 0L, 0L, 0L, " ", " "};
        Object[] skipped = kept.clone();
        skipped[2] = 799L;
        Map<Long, Long> resultIds = new HashMap<>();
        resultIds.put(701L, 11L);
        DataSet ds = reduce(meta, Arrays.asList(kept, skipped), new String[] {"batchgroupId"},
                new DiffAllocSubCalcResultSaveFunction(resultIds, 302L, 100));
        assertEquals(1, ds.next().getInteger("size").intValue());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(11L, "sca_diffcalcresult");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity2").get(0);
        assertEquals(1, bill.getDynamicObjectCollection("entryentity2").size());
        assertEquals(0, new BigDecimal("12.5").compareTo(row.getBigDecimal("currorddiff2")));
        assertEquals(501L, row.getLong("subelement2.id"));
    }
}
