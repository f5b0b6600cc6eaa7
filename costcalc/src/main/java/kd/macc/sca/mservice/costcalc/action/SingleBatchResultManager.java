/*
 * Per-batch holder wrapping the run-wide CostCalcResultManager. A new holder is made for each
 * batch, so the header map starts empty every time.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

/**
 * 一个批次的计算结果：成本核算对象 -> 计算结果单
 */
public class SingleBatchResultManager {

    private final CostCalcResultManager resultManager;
    /**
     * Keyed by cost object id. loadCalcResults fills it from saved bills, and addMatAllocRows adds
     * headers for cost objects that have none.
     */
    private final Map<Long, CalcResultHeader> calcResults = new HashMap<>(16);
    private final Set<Long> expiredCalcResultIds = new HashSet<>(0);

    public SingleBatchResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    public Map<Long, CalcResultHeader> getCalcResults() {
        return calcResults;
    }

    public Set<Long> getExpiredCalcResultIds() {
        return expiredCalcResultIds;
    }
}
