/*
 * Runs the batch cost calculation step, choosing a parallel or a serial mode from the
 * scaCalcParallel background parameter. In parallel mode a partition task action does the
 * batching, a fixed set of task-record details is marked with status "4", and the rows in
 * sca_calcresult are counted per cost center and added into the result manager's success counts.
 * In serial mode the requested cost objects are grouped by manufacturing org. Each group is split
 * into batches of the clamped batch size and run through CalcExcuteAction, with a shared virtual
 * progress step. The context receives the concurrency flag, the total batch count and any
 * requested orgs that have no cost objects.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.algox.utils.LogUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;
import kd.macc.sca.mservice.costcalc.action.task.CalcPartitionTaskAction;

/**
 * <p>功能描述：分批核算</p>
 *
 */
class CalcAction extends AbstractCalcAction {

    private static final Log logger = LogFactory.getLog(CalcAction.class);

    /**
     * Default passed when reading the costobjsize parameter; getCostObjectBatSize clamps whatever
     * value comes back into the range BATCH_MIN_SIZE to BATCH_MAX_SIZE.
     */
    private static final int DEFAULT_BATCH_SIZE = 200;
    private static final int BATCH_MAX_SIZE = 1000;
    private static final int BATCH_MIN_SIZE = 20;

    protected void doExecute() {
        // When the input args turn calculation off, nothing else happens: the concurrency flag,
        // the total batch count and the unabsorbed orgs are all left unset on the context.
        if (!getContext().getInputArgs().isCalc()) {
            logger.info("分批计算：退出，isCalc = false");
            return;
        }
        boolean isConcurrency = getCalcConcurrencyMode();
        // Stored on the context before any batching starts; MatAllocAction reads this flag to
        // decide whether to update its own task records.
        getContext().setIsConcurrency(isConcurrency);
        int costObjectSize = getCostObjectBatSize();
        Set<Long> manuOrgs = getContext().getInputArgs().getManuOrgIds();
        Set<Long> costObjects = getContext().getInputArgs().getCostObjectIds();
        CalcExcuteAction calcExcuteAction = new CalcExcuteAction();
        long startTime = System.currentTimeMillis();
        if (isConcurrency) {
            startTime = System.currentTimeMillis();
            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("分批计算：并行模式，开始，共%1$s张成本核算对象，每批%2$s张", "CalcAction_8",
                                    "macc-sca-mservice", new Object[0]), costObjects.size(),
                            costObjectSize));
            executeBatchByTask(getContext(), costObjectSize, getResultManager());

            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("分批计算：并行模式，结束，耗时%s", "CalcAction_1",
                            "macc-sca-mservice", new Object[0]), System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("并行模式：取计算成功的对象数量%s", "CalcAction_2",
                            "macc-sca-mservice", new Object[0]), costObjects.size()));
            // Runs only after the partition tasks finish, so the counts it reads reflect the
            // results of this run.
            reCalSuccessCostObjectForConcurrency();
            LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("并行模式：取计算成功的对象数量，结束，耗时%s", "CalcAction_3",
                            "macc-sca-mservice", new Object[0]), System.currentTimeMillis() - startTime));
        } else {
            // Kept as a float so that the progress division below is done in floating point, not
            // integer arithmetic.
            float totalbatch = 0;
            // 生产组织 成本核算对象
            Map<Long, List<Long>> manuOrgCostObjectsMap = new HashMap<>(16);
            // 生产组织 成本核算对象批次
            Map<Long, List<List<Object>>> manuOrgBatchMap = new HashMap<>(16);
            // With no manufacturing orgs in the input, all cost objects form one group under key
            // 0L and no org lookup is queried.
            if (CadEmptyUtils.isEmpty(manuOrgs)) {
                manuOrgCostObjectsMap.put(0L, new ArrayList<>(costObjects));
            } else {
                // 查询本次需要核算的成本核算对象的生产组织
                QFilter filter = new QFilter("id", "in", costObjects);
                try (DataSet ds = QueryServiceHelper.queryDataSet("CalcAction-costobject", "cad_costobject", "id,manuorg",
                        filter.toArray(), null)) {
                    for (Row row : ds) {
                        // Cost objects are grouped by the manuorg read from cad_costobject. A
                        // requested id that has no row there ends up in no group and is not
                        // calculated.
                        manuOrgCostObjectsMap.computeIfAbsent(row.getLong("manuorg"), t -> new ArrayList<>())
                                .add(row.getLong("id"));
                    }
                }
                // 获取没有成本核算对象的生产组织
                Set<Long> unAbsorbmManuOrgs = new HashSet<>(manuOrgs);
                // Whatever remains are requested orgs that own none of the requested cost objects.
                // They are set on the context only when at least one exists.
                unAbsorbmManuOrgs.removeAll(manuOrgCostObjectsMap.keySet());
                if (!unAbsorbmManuOrgs.isEmpty()) {
                    getContext().setUnAbsorbManuorgs(unAbsorbmManuOrgs);
                }
            }
            // 核算进度计算
            for (Map.Entry<Long, List<Long>> entry : manuOrgCostObjectsMap.entrySet()) {
                List<List<Object>> splitLists = CadListUtils.splitLists(new ArrayList(entry.getValue()),
                        costObjectSize);
                // totalbatch is the sum of the batch counts of every org, so progress is spread
                // across all orgs together.
                totalbatch += splitLists.size();
                manuOrgBatchMap.put(entry.getKey(), splitLists);
            }

            // An empty cost object set gives no batches. Forcing 1 keeps the division below from
            // producing infinity.
            if ((int) totalbatch == 0) {
                // 避免totalbatch为0时除0
                totalbatch = 1;
            }
            // 当前阶段占总进度的89% ,此处采用虚拟进度
            final float batchunit = 89F / Float.valueOf(totalbatch);
            // One array instance is passed to every org's executeBatch call, so any change one
            // call makes to it is seen by the following orgs.
            final Float[] batchParamArr = new Float[]{0.0f, batchunit};
            getContext().setTotalBatch((int) totalbatch);
            for (Map.Entry<Long, List<List<Object>>> entry : manuOrgBatchMap.entrySet()) {
                logger.info(String.format("分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张", entry.getKey(),
                        manuOrgCostObjectsMap.get(entry.getKey()).size(),
                        entry.getValue().size(), costObjectSize));
                LogUtils
                        .logInfo(getContext().getLogUniqueKey(), logger,
                                String.format(ResManager.loadKDString(
                                                "分批计算：开始，生产组织-%1$s，共%2$s张成本核算对象，分成%3$s批，每批%4$s张",
                                                "CalcAction_10",
                                                "macc-sca-mservice", new Object[0]), entry.getKey(),
                                        manuOrgCostObjectsMap.get(entry.getKey()).size(),
                                        entry.getValue().size(),
                                        costObjectSize));
                startTime = System.currentTimeMillis();
                // The per-org caches are reset before each org, so resources and standard costs
                // loaded for the previous org are not reused for this one.
                if (getContext().getAllResMap() != null) {
                    getContext().setAllResMap(null);
                }
                if (getContext().getMatStdCosts() != null) {
                    getContext().getMatStdCosts().clear();
                }
                calcExcuteAction.executeBatch(entry.getValue(), entry.getKey(), entry.getValue().size(), costObjectSize,
                        getContext(), getResultManager(), batchParamArr);
                LogUtils.logInfo(getContext().getLogUniqueKey(), logger,
                        String.format(ResManager.loadKDString("分批计算：结束，生产组织-%1$s，耗时%2$s", "CalcAction_11",
                                        "macc-sca-mservice", new Object[0]), entry.getKey(),
                                System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * 使用任务队列来执行分批
     **/
    private void executeBatchByTask(CostCalcContext costCalcContext, int costObjectSize,
                                    CostCalcResultManager costCalcResultManager) {
        CalcPartitionTaskAction batchAction = new CalcPartitionTaskAction();
        batchAction.partitionTask(costCalcContext, costObjectSize);
        // Batching is done by the partition tasks, so the related task-record details are all
        // marked with status "4" right here. Which set is marked depends on whether this is a
        // finish calculation.
        costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES, "4");
        if (getContext().isFinishCalc()) {
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKABSORBEDFEE, "4");
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKGETBEGINFEE, "4");
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALFINISHFEE, "4");
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(FinshCalcCheck.CALCTASKTOTALCALCRESULT, "4");
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(FinshCalcCheck.CALCTASKGENCOSTCONFIRM, "4");
        } else {
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATALLOC_TASKID, "4");
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MATCALC_TASKID, "4");
            costCalcResultManager.getTaskRecorder().upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGCALC_TASKID, "4");
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(TaskHelper.PDENDENTRY_MFGALLOC_TASKID, "4");
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(TaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID, "4");
            costCalcResultManager.getTaskRecorder()
                    .upateTaskRecordDetail(TaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID, "4");
        }
    }

    private void reCalSuccessCostObjectForConcurrency() {
        // Maps cost center id to the number of sca_calcresult rows found for it in this org, cost
        // account and period, limited to the requested cost objects.
        Map<Long, Integer> successCoCounts = new HashMap<>();
        CostCalcArgs args = getContext().getInputArgs();
        QFilter orgFilter = new QFilter("org", "=", args.getOrgId());
        orgFilter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
        orgFilter.and(new QFilter("period", "=", args.getPeriodId()));
        orgFilter.and(new QFilter("costobject", "in", args.getCostObjectIds()));
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(getAlgoKey("loadSuccessCostObjectForConcurrency"),
                        "sca_calcresult",
                        "costcenter, costobject",
                        new QFilter[]{orgFilter},
                        null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costCenterId = row.getLong("costcenter");
                // The first row for a cost center starts its count at 1; each later row adds one.
                if (!successCoCounts.containsKey(costCenterId)) {
                    successCoCounts.put(costCenterId, 1);
                } else {
                    Integer currSuccess = successCoCounts.get(costCenterId);
                    currSuccess++;
                    successCoCounts.put(costCenterId, currSuccess);
                }
            }
        }
        for (Map.Entry<Long, Integer> entry : successCoCounts.entrySet()) {
            Long costCenterId = entry.getKey();
            // computeIfAbsent seeds 0 for a cost center the manager has not counted yet. For
            // example, 3 rows found plus an existing count of 2 gives a stored count of 5.
            Integer count = getResultManager().getSuccessCoCounts().computeIfAbsent(costCenterId, s -> 0);
            count += entry.getValue();
            getResultManager().getSuccessCoCounts().put(costCenterId, count);
        }
    }

    /**
     * 获取成本核算对象批次上限
     */
    private int getCostObjectBatSize() {
        // For example, 5000 becomes 1000, 5 becomes 20, and 300 is kept.
        int batchSize = CadBgParamUtils.getScmParamForInt("costobjsize", DEFAULT_BATCH_SIZE);
        if (batchSize > BATCH_MAX_SIZE) {
            batchSize = BATCH_MAX_SIZE;
        } else if (batchSize < BATCH_MIN_SIZE) {
            batchSize = BATCH_MIN_SIZE;
        }
        return batchSize;
    }

    /**
     * @return 参数scaCalcParallel为1时为并发模式
     */
    public boolean getCalcConcurrencyMode() {
        // Any value other than "1", including the default "0", selects serial mode.
        String scaCalcParallel = CadBgParamUtils.getScmParamForString("scaCalcParallel", "0");
        if ("1".equals(scaCalcParallel)) {
            return true;
        }
        return false;
    }

}
