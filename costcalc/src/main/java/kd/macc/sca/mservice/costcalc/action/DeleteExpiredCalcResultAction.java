/*
 * Deletes the sca_calcresult records whose ids the single-batch result manager reports as expired,
 * running the delete once on a pool thread so doExecute returns without waiting. When the id set
 * is empty, it only logs and returns.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * <p>功能描述：删除过期计算结果</p>
 *
 */
@Deprecated
public class DeleteExpiredCalcResultAction extends AbstractSingleBatchAction {

    private static final Log LOG = LogFactory.getLog(DeleteExpiredCalcResultAction.class);

    protected void doExecute() {
        final Set<Long> expiredCalcResultIds = getSingleBatchResultManager().getExpiredCalcResultIds();
        if (expiredCalcResultIds.isEmpty()) {
            LOG.info(ResManager.loadKDString("删除过期计算结果：没有过期计算结果，返回", "DeleteExpiredCalcResultAction_0",
                    "macc-sca-mservice", new Object[0]));
            return;
        }

        LOG.info(String.format(ResManager.loadKDString("删除过期计算结果：共 %s 张", "DeleteExpiredCalcResultAction_1",
                "macc-sca-mservice", new Object[0]), expiredCalcResultIds.size()));
        // 子线程异步清理
        ThreadPools.executeOnce("DeleteExpiredCalcResultAction.deleteCalcResult", new Runnable() {
            public void run() {
                deleteCalcResult(expiredCalcResultIds);
            }
        });
    }

    private void deleteCalcResult(Set<Long> calcResultId) {
        // Also covers a null set, because this method does not rely on the empty check made in
        // doExecute.
        if (calcResultId == null || calcResultId.isEmpty()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DeleteServiceHelper.delete(dt, calcResultId.toArray());
    }

}
