package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.ThreadPools;

/**
 * The product's thread pool: a ThreadPoolExecutor whose threads carry the pool's name, and a way
 * to run one background job.
 */
public class EBThreadPoolExecutor {

    /**
     * Shared by all instances, so each pool gets its own prefix: eb-pool-1, eb-pool-2 and so on.
     */
    private static final AtomicInteger POOL_SEQ = new AtomicInteger();

    private final ThreadPoolExecutor poolExecutor;

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        this.poolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                namedThreads("eb-pool-" + POOL_SEQ.incrementAndGet()));
    }

    public ThreadPoolExecutor getPoolExecutor() {
        return poolExecutor;
    }

    /**
     * As with any ThreadPoolExecutor.submit, an exception from the task surfaces only through
     * Future.get.
     */
    public <T> Future<T> submit(Callable<T> task) {
        return poolExecutor.submit(task);
    }

    /** Runs the job once in the background on the host's thread pools, with the caller's request context. */
    public static void executeOnce(Runnable job, String name) {
        ThreadPools.executeOnceIncludeRequestContext(name, job);
    }

    private static ThreadFactory namedThreads(String prefix) {
        AtomicInteger seq = new AtomicInteger();
        // Thread numbers restart for each pool, giving names like eb-pool-1-3.
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + seq.incrementAndGet());
            // Daemon threads do not keep the JVM alive, and nothing in this class shuts the pool
            // down.
            thread.setDaemon(true);
            return thread;
        };
    }
}
