/*
 * Defines the action contract and the factory that orders actions for a task type. Every task type
 * gets the init and check actions, in that order. Only FinishCalc, RealtimeFinishCalc and
 * PeriodEndCalc also get CalcAction and CalcDataCheckAction, so any other type stops after
 * checking.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * 成本计算任务的动作
 */
public interface ICalcAction {

    /**
     * 按任务类型创建动作列表：先读取或创建任务执行记录，再做合法性检查；计算类任务再分批计算、计算后检查。
     * 结束动作 AfterCalcAction 由引擎在最后执行
     */
    static List<ICalcAction> create(CalcTaskType taskType) {
        // Capacity 4 matches the longest list this method builds.
        List<ICalcAction> actions = new ArrayList<>(4);
        // 任务执行记录、参数补全
        actions.add(new CalcInitAction());
        // 合法性检查
        actions.add(new CalcCheckAction());
        if (taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.RealtimeFinishCalc
                || taskType == CalcTaskType.PeriodEndCalc) {
            // 分批计算
            actions.add(new CalcAction());
            // 计算后数据检查
            actions.add(new CalcDataCheckAction());
        }
        return actions;
    }

    void setContext(CostCalcContext context);

    void setResultManager(CostCalcResultManager resultManager);

    void execute();
}
