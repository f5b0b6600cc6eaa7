/*
 * Runs on a worker thread. It installs the caller's request context, gives each entry without a
 * cost object its bill's cost object, and saves all bills in one call. The latch is counted down
 * in finally, so a waiting caller is released even when the save throws.
 */
package kd.macc.sca.algox.wip;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存一批计算结果单，完成（或失败）后计数器减一；没有成本核算对象的分录行带上单据的成本核算对象
 */
public class SaveCalcResultTask implements Runnable {

    private final RequestContext requestContext;
    private final CountDownLatch latch;
    private final List<DynamicObject> calcResults;

    public SaveCalcResultTask(RequestContext requestContext, CountDownLatch latch, List<DynamicObject> calcResults) {
        this.requestContext = requestContext;
        this.latch = latch;
        this.calcResults = calcResults;
    }

    @Override
    public void run() {
        try {
            // The context is set first because the save runs on this worker thread, not on the
            // caller's.
            RequestContext.set(requestContext);
            for (DynamicObject calcResult : calcResults) {
                for (DynamicObject entry : calcResult.getDynamicObjectCollection("entryentity")) {
                    if (entry.getLong("obj.id") == 0L) {
                        entry.set("obj", calcResult.get("costobject"));
                    }
                }
            }
            SaveServiceHelper.save(calcResults.toArray(new DynamicObject[0]));
        } finally {
            latch.countDown();
        }
    }
}
