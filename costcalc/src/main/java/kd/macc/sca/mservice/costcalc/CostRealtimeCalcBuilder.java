/*
 * Builds finish-calculation arguments per cost account from the sca_autocalclog rows that have not
 * yet succeeded, and records which log ids belong to each account and cost object. The build runs
 * under an exclusive "autocalc" mutex per org. After a calculation, getNeedUpdateIds flattens one
 * account's per-cost-object ids into a list. updateAutoCalcLog then writes a status, message and
 * time back onto those log rows.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;

/**
 * 工单关闭自动完工结算：按自动结算日志（sca_autocalclog）中未成功的记录组织各成本账簿的完工结算参数
 */
public class CostRealtimeCalcBuilder {

    private static final String LOG_ENTITY = "sca_autocalclog";
    /** 完工结算的材料、制造费用计算类型 */
    private static final String FINISH_MAT_CALTYPE = "3";
    /**
     * Calculation types "3" and "4" are set on every argument set built here.
     */
    private static final String FINISH_MFG_CALTYPE = "4";

    /**
     * @param accountOrderEntryIdMap 输出：成本账簿 -> 成本核算对象 -> 自动结算日志id
     * @return 各成本账簿的完工结算参数；其他自动结算正在组织同一核算组织时返回 null
     */
    public List<CostCalcArgs> getFinishCalcList(Long orgId, List<Long> accountIds, String operType,
            Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap) {
        // An empty string means the mutex was acquired; any error text returns null before the
        // try, so the lock is released only when it was taken, and callers must treat null as
        // busy.
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("autocalc", orgId);
        if (!lockErr.isEmpty()) {
            return null;
        }
        try {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and(new QFilter("costaccount", "in", accountIds));
            // Every status other than SUCCESS ("1") is picked up, so failed rows are retried on
            // the next run.
            filter.and(new QFilter("status", "!=", AutoCalcStatusEnum.SUCCESS.getValue()));
            // A null or blank operType means no filter on operation type.
            if (operType != null && !operType.trim().isEmpty()) {
                filter.and(new QFilter("opertype", "=", operType));
            }
            Map<Long, CostCalcArgs> argsMap = new HashMap<>(4);
            // Rows come ordered by id, so the lowest log id of an account decides its period.
            for (DynamicObject log : QueryServiceHelper.query(LOG_ENTITY, "id,costaccount,period,costobject",
                    filter.toArray(), "id")) {
                Long accountId = log.getLong("costaccount");
                // The first log of an account creates its arguments with org, account, that log's
                // period, finish types and an empty cost object set.
                CostCalcArgs args = argsMap.computeIfAbsent(accountId, k -> {
                    CostCalcArgs newArgs = new CostCalcArgs();
                    newArgs.setOrgId(orgId);
                    newArgs.setCostAccountId(accountId);
                    newArgs.setPeriodId(log.getLong("period"));
                    newArgs.setMatCalType(FINISH_MAT_CALTYPE);
                    newArgs.setMfgCalType(FINISH_MFG_CALTYPE);
                    newArgs.setCostObjectIds(new HashSet<>());
                    return newArgs;
                });
                // An account runs in the period of its first log; logs of other periods wait.
                if (!args.getPeriodId().equals(log.getLong("period"))) {
                    // Example: logs 5 and 7 of account 201 in periods 301 and 302 give one run for
                    // 301; log 7 is neither added nor mapped and keeps its status for a later run.
                    continue;
                }
                // The set keeps each cost object once, while the map keeps every log id of it,
                // since one cost object can have several logs.
                args.getCostObjectIds().add(log.getLong("costobject"));
                accountOrderEntryIdMap.computeIfAbsent(accountId, k -> new HashMap<>(16))
                        .computeIfAbsent(log.getLong("costobject"), k -> new ArrayList<>(1)).add(log.getLong("id"));
            }
            // One entry per account that had at least one log, in HashMap order; no logs give an
            // empty list.
            return new ArrayList<>(argsMap.values());
        } finally {
            CalcMutexHelper.releaseXMutex("autocalc", orgId);
        }
    }

    public List<Long> getNeedUpdateIds(Map<Long, List<Long>> costObjectLogIds) {
        List<Long> ids = new ArrayList<>(16);
        // A null map gives an empty list.
        if (costObjectLogIds != null) {
            costObjectLogIds.values().forEach(ids::addAll);
        }
        return ids;
    }

    public void updateAutoCalcLog(List<Long> logIds, String status, String message) {
        // An empty list returns before any load or save.
        if (logIds.isEmpty()) {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, "status,message,calctime",
                new QFilter[] { new QFilter("id", "in", logIds) });
        // Every loaded log gets the same status, message and current time, and all are saved in
        // one call.
        for (DynamicObject log : logs) {
            log.set("status", status);
            log.set("message", message);
            log.set("calctime", new Date());
        }
        SaveServiceHelper.save(logs);
    }
}
