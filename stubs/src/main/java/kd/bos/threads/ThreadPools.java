// Stand-in for the host platform: runs work on threads of this JVM.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private static final java.util.List<Thread> STARTED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Runs the task once on a new thread of the given name. */
    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name == null ? "thread-" + SEQ.incrementAndGet() : name);
        t.setDaemon(true);
        STARTED.add(t);
        t.start();
    }

    /** Waits (at most the given time) for the background tasks started so far to end, as a user waits before acting again. */
    public static void awaitStarted(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (Thread t : STARTED) {
            t.join(Math.max(1, end - System.currentTimeMillis()));
            STARTED.remove(t);
        }
    }

    /** As {@link #executeOnce}; the JVM's one request context is seen by every thread. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    /** A pool of the given number of daemon threads named after the pool. */
    public static ThreadPool newFixedThreadPool(String poolName, int threads) {
        AtomicInteger n = new AtomicInteger();
        ExecutorService es = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, poolName + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return new ThreadPoolImpl(es);
    }
}
