/*
 * Splits the run's cost objects into batches of costObjectSize, submits each batch as a task, and
 * waits for every task before returning. Each task runs a new CalcExcuteAction on a one-batch list
 * with the run's context and result manager, and all tasks share one progress array. The first
 * RuntimeException from any batch is kept and rethrown after every batch has finished.
 */
package kd.macc.sca.mservice.costcalc.action.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.action.CalcExcuteAction;

/**
 * 并行模式：成本核算对象分批后放入任务队列，由队列线程逐批计算，全部完成后返回；任一批失败则整个计算失败
 */
public class CalcPartitionTaskAction {

    /**
     * The pool has a single thread, so batches submitted by all callers run one at a time.
     */
    private static final ThreadPool TASK_QUEUE = ThreadPools.newFixedThreadPool("CalcPartitionTaskAction", 1);

    public void partitionTask(CostCalcContext context, int costObjectSize) {
        List<List<Object>> batches = CadListUtils.splitLists(new ArrayList<>(context.getInputArgs().getCostObjectIds()),
                costObjectSize);
        context.setTotalBatch(batches.size());
        // With no batches the latch starts at zero, and the await below returns at once.
        CountDownLatch latch = new CountDownLatch(batches.size());
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        // Captured on the calling thread and set inside each task, so every batch runs under the
        // caller's request context.
        RequestContext rc = RequestContext.get();
        // 89 progress points are split evenly across batches, e.g. 4 batches get 22.25 each.
        Float[] batchParamArr = new Float[] { 0.0f, batches.isEmpty() ? 0f : 89F / batches.size() };
        for (List<Object> batch : batches) {
            TASK_QUEUE.execute(() -> {
                try {
                    RequestContext.set(rc);
                    List<List<Object>> single = new ArrayList<>(1);
                    single.add(batch);
                    // 各批把计算结果单id、未吸收数量交回本次的结果管理器；成功数量由分批计算从保存的结果中读取
                    new CalcExcuteAction().executeBatch(single, 0L, 1, costObjectSize, context,
                            context.getResultManager(), batchParamArr);
                } catch (RuntimeException e) {
                    // Only the first failure is kept; later failures are dropped.
                    failure.compareAndSet(null, e);
                } finally {
                    // Counting down in finally releases the waiting caller even when a batch
                    // throws.
                    latch.countDown();
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into a business
            // exception.
            Thread.currentThread().interrupt();
            throw new KDBizException(e.getMessage());
        }
        if (failure.get() != null) {
            throw failure.get();
        }
    }
}
