// Stand-in for the platform thread pools, written for this project: real executors on daemon threads.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ThreadPools {
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("executeOnce"));
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    public static void executeOnce(String name, Runnable task) {
        synchronized (PENDING) {
            PENDING.add(ONCE.submit(task));
        }
    }

    /** Waits for the tasks started by executeOnce, so the start prints the rows they wrote too. */
    public static void awaitExecuteOnce() throws InterruptedException {
        while (true) {
            Future<?> next;
            synchronized (PENDING) {
                if (PENDING.isEmpty()) {
                    return;
                }
                next = PENDING.remove(0);
            }
            try {
                next.get();
            } catch (ExecutionException e) {
                e.getCause().printStackTrace(System.out);
            }
        }
    }

    private static ThreadFactory factory(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
