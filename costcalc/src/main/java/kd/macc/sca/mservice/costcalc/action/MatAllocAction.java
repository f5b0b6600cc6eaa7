/*
 * Re-runs material allocation on sca_matalloc documents within the org and business-date filters
 * from the context, keeping only those whose allocstatus is not "2" and whose costobject is below
 * 1. The task detail id depends on whether this is a finish calculation. In serial mode the detail
 * is marked "2" before allocation, then "4" afterwards, and the process is marked "2". In
 * concurrent mode no task records are touched.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;

/**
 * <p>功能描述：材料分配</p>
 */
class MatAllocAction extends AbstractSingleBatchAction {

    protected static final Log LOGGER = LogFactory.getLog(MatAllocAction.class);

    @Override
    public Long getDetailTaskConfigId() {
        // A finish calculation reports under the absorbed-fee check task; otherwise the period-end
        // material allocation task id is used.
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKABSORBEDFEE;
        }
        return TaskHelper.PDENDENTRY_MATALLOC_TASKID;
    }

    @Override
    protected void doExecute() {
        LOGGER.info(ResManager.loadKDString("材料分配：开始", "MatAllocAction_0", "macc-sca-mservice",
                new Object[0]));
        // When the calculation runs in concurrent mode, the task records are left alone here.
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }
        doAlloc(getUnConfirmAllocId());
        LOGGER.info(ResManager.loadKDString("材料分配：结束", "MatAllocAction_1", "macc-sca-mservice",
                new Object[0]));
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
        }
    }

    /**
     * 获取未分配的材料归集单
     */
    private Set<Long> getUnConfirmAllocId() {
        List<QFilter> filters = new ArrayList<QFilter>();
        // Adds the org and business-date conditions built from the input args to the filter list
        // before the status and cost object conditions are added.
        getContext().getFilterBuilder().warpQFilter4BizDate(filters, "org", true, getContext().getInputArgs());
        filters.add(QFilter.of("allocstatus" + " <>?", "2"));
        // Only documents whose costobject value is below 1 are selected.
        filters.add(QFilter.of("costobject" + " <?", 1L));
        //查询未分配的材料归集单
        DynamicObjectCollection unConfirmAllocs = QueryServiceHelper.query("sca_matalloc", "id", filters.toArray(
                new QFilter[0]));
        Set<Long> unAllocSet = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(unConfirmAllocs)) {
            // Ids go into a set, so a duplicate id is passed to the allocation only once.
            unConfirmAllocs.forEach(alloc -> unAllocSet.add(alloc.getLong("id")));
        }
        LOGGER.info(String.format(ResManager.loadKDString("读取未分配的材料归集单，共取出单据%s张，取数条件：\r\n %s", "MatAllocAction_2", "macc-sca-mservice",
                new Object[0]), unConfirmAllocs.size(), getContext().getFilterBuilder().buildQFilterLogString(filters)));
        return unAllocSet;
    }

    /**
     * 材料分配
     */
    private void doAlloc(Set<Long> unAllocIds) {
        // Returns without calling MatAllocHelper when no matching documents were found.
        if (CadEmptyUtils.isEmpty(unAllocIds)) {
            return;
        }
        //执行材料归集单的重新分配
        MatAllocHelper.doAlloc(unAllocIds, "2");
    }
}
