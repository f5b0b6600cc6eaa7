/*
 * Base for background tasks that hold one parameter string. run passes it to the subclass's doTask
 * and, whether doTask returns or throws, logs the subclass name and elapsed milliseconds. An
 * exception from doTask still propagates out of run.
 */
package kd.macc.sca.algox.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台任务基类：任务以 JSON 参数串创建，提交到线程池（ThreadPools.executeOnce）后由 run 执行 doTask
 */
public abstract class TaskRunning implements Runnable {

    private static final Log logger = LogFactory.getLog(TaskRunning.class);

    private final String param;

    protected TaskRunning(String param) {
        this.param = param;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            doTask(param);
        } finally {
            logger.info(getClass().getSimpleName() + " finished in " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    protected abstract void doTask(String param);
}
