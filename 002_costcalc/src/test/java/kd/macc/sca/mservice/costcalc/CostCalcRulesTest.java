package kd.macc.sca.mservice.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.costcalc.action.ICalcAction;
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
    void failingCheckStopsFinishCalc() throws Throwable {
        JSONObject data = CostCalcEngineTest.data("costcalc-finish.json");
        JSONObject check = CostCalcEngineTest.data("costcalc-check.json");
        JSONObject entities = data.getJSONObject("entities");
        for (String entity : new String[] { "bd_period", "cad_calccheckitem", "sca_costconfirm" }) {
            entities.put(entity, check.getJSONObject("entities").getJSONArray(entity));
        }
        CostCalcResult result = (CostCalcResult) CostCalcEngineTest.run(data);
        assertTrue(result.getCalcResultIds().isEmpty());
        assertFalse(QueryServiceHelper.exists("sca_resourceabsorb", new QFilter[0]));
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status",
                new QFilter[] { new QFilter("id", "=", result.getTaskRecordId()) });
        assertEquals("3", record.getString("status"));
    }
}
