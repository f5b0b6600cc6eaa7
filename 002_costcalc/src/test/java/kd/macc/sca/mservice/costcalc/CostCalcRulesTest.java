package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.wip.AbstractCalcProcessor;
import kd.macc.sca.algox.wip.CalcHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.costcalc.action.ICalcAction;
import standin.Launcher;
import standin.Store;

/**
 * 计算步骤所依据的规则
 */
class CostCalcRulesTest {

    private static List<String> actions(CalcTaskType type) {
        return ICalcAction.create(type).stream().map(a -> a.getClass().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    void checkOnlyTasksRunNoCalculation() {
        assertEquals(List.of("CalcInitAction", "CalcCheckAction", "CalcAction", "CalcDataCheckAction"),
                actions(CalcTaskType.FinishCalc));
        assertEquals(actions(CalcTaskType.FinishCalc), actions(CalcTaskType.PeriodEndCalc));
        assertEquals(List.of("CalcInitAction", "CalcCheckAction"), actions(CalcTaskType.FinishCalcCheck));
        assertEquals(List.of("CalcInitAction", "CalcCheckAction"), actions(CalcTaskType.PeriodEndCalcCheck));
    }

    @Test
    void finishTypesUseFinishSteps() {
        CostCalcContext context = new CostCalcContext();
        for (CalcTaskType type : CalcTaskType.values()) {
            context.setTaskType(type);
            assertEquals(type != CalcTaskType.PeriodEndCalc && type != CalcTaskType.PeriodEndCalcCheck,
                    context.isFinishCalc(), type.name());
        }
    }

    @Test
    void mutexIsExclusiveUntilReleased() {
        Store.reset();
        assertEquals("", CalcMutexHelper.checkAndRequireXMutex("finish", 3001L));
        assertFalse(CalcMutexHelper.checkAndRequireXMutex("finish", 3001L).isEmpty());
        assertEquals("", CalcMutexHelper.checkAndRequireXMutex("pdend", 3001L));
        CalcMutexHelper.releaseXMutex("finish", 3001L);
        assertEquals("", CalcMutexHelper.checkAndRequireXMutex("finish", 3001L));
    }

    @Test
    void clearSpecialEntryRemovesOnlyThatCalcType() {
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
        DynamicObjectCollection entrys = calcResult.getDynamicObjectCollection("entryentity");
        String[][] rows = { { "3", "1" }, { "4", "3" }, { "4", "1" }, { "5", "1" } };
        for (String[] row : rows) {
            DynamicObject entry = entrys.addNew();
            entry.set("caltype", row[0]);
            entry.set("datatype", row[1]);
        }
        CalcHelper.clearSpecialEntry(entrys, "4", "3");
        assertEquals(3, entrys.size());
        CalcHelper.clearSpecialEntry(entrys, "5", null);
        assertEquals(List.of("3", "4"), entrys.stream().map(e -> e.getString("caltype")).collect(Collectors.toList()));
    }

    @Test
    void keysJoinValuesAndDropSegments() {
        var processor = new AbstractCalcProcessor(null, new CalcDataArgs()) {
            @Override
            public void beforCalculate(CalcDataArgs args) {
            }

            String key(String fields, DynamicObject obj) {
                return unionField2Key(fields, obj);
            }

            String removed(String key, int[] indexes) {
                return unionFieldRemovedBy(key, indexes);
            }
        };
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
        calcResult.set("billno", "CR-1");
        calcResult.set("costobject", 2001L);
        assertEquals("CR-1#2001#", processor.key("billno,costobject", calcResult));
        assertEquals("a#b#d#", processor.removed("a#b#c#d#", new int[] { 2 }));
    }

    @Test
    void failingCheckStopsFinishCalc() throws Throwable {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(
                Paths.get(getClass().getResource("/costcalc-finish.json").toURI())), "UTF-8"));
        JSONObject check = JSON.parseObject(new String(Files.readAllBytes(
                Paths.get(getClass().getResource("/costcalc-check.json").toURI())), "UTF-8"));
        JSONObject entities = data.getJSONObject("entities");
        for (String entity : new String[] { "bd_period", "cad_calccheckitem", "sca_costconfirm" }) {
            entities.put(entity, check.getJSONObject("entities").getJSONArray(entity));
        }
        Path file = Files.createTempFile("costcalc-failing-check", ".json");
        Files.write(file, data.toJSONString().getBytes("UTF-8"));
        CostCalcResult result = (CostCalcResult) Launcher.run(file.toString());
        Files.delete(file);
        assertTrue(result.getCalcResultIds().isEmpty());
        assertFalse(QueryServiceHelper.exists("sca_resourceabsorb", new QFilter[0]));
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status",
                new QFilter[] { new QFilter("id", "=", result.getTaskRecordId()) });
        assertEquals("3", record.getString("status"));
    }
}
