/*
 * Holds one executor for central approval background work, shared by the whole process and created
 * on first request. getCentralAppProPool uses double-checked locking on a volatile field, so
 * concurrent first callers build only one pool.
 */
package kd.epm.eb.business.centralapproval;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 集中审批（及执行分析）的后台处理线程池：进程内共用一个，按需创建，空闲线程会回收。
 */
public class CentralAppThreadManager {

    /**
     * The processor count is clamped to 2..8: 1 core gives 2, 4 cores give 4, 16 cores give 8.
     */
    private static final int POOL_SIZE = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));

    private static volatile ExecutorService centralAppProPool;

    private CentralAppThreadManager() {
    }

    public static ExecutorService getCentralAppProPool() {
        if (centralAppProPool == null) {
            synchronized (CentralAppThreadManager.class) {
                if (centralAppProPool == null) {
                    AtomicInteger counter = new AtomicInteger();
                    ThreadFactory factory = runnable -> {
                        Thread thread = new Thread(runnable, "epm-eb-centralapp-" + counter.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    };
                    // Core and maximum sizes are equal and the queue is unbounded, so at most
                    // POOL_SIZE tasks run and the rest wait. Core timeout lets idle threads end
                    // after 60 seconds, and daemon threads do not keep the JVM alive.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(), factory);
                    executor.allowCoreThreadTimeOut(true);
                    centralAppProPool = executor;
                }
            }
        }
        return centralAppProPool;
    }
}
