/*
 * Base class for the calculation actions. It holds the run's context and result manager, which are
 * injected through the setters. Because execute() is final, any subclass does its work only in
 * doExecute(). The subclasses shown read both fields without null checks, so both setters must be
 * called before execute.
 */
package kd.macc.sca.mservice.costcalc.action;

import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * 成本计算动作的父类
 */
public abstract class AbstractCalcAction implements ICalcAction {

    private CostCalcContext context;

    private CostCalcResultManager resultManager;

    public CostCalcContext getContext() {
        return context;
    }

    @Override
    public void setContext(CostCalcContext context) {
        this.context = context;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    @Override
    public void setResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    @Override
    public final void execute() {
        doExecute();
    }

    protected abstract void doExecute();

    /**
     * 本动作对应的任务配置明细id，没有时为空
     */
    public Long getDetailTaskConfigId() {
        return null;
    }

    /**
     * Builds a key from the runtime class name and the method name, e.g.
     * "kd.macc.sca.mservice.costcalc.action.CalcExcuteAction.addMatAllocRows", which subclasses
     * pass to DataSet queries.
     */
    protected String getAlgoKey(String methodName) {
        return getClass().getName() + "." + methodName;
    }
}
