// Stand-in for the host platform: a thread pool over a java executor.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.threads.ThreadPool;

/**
 * Hands each call straight to the wrapped executor; close only shuts it down, so queued tasks
 * still finish.
 */
public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public <T> Future<T> submit(Callable<T> task, kd.bos.context.RequestContext context) {
        return executor.submit(() -> {
            kd.bos.context.RequestContext.copyAndSet(context);
            return task.call();
        });
    }

    public void close() {
        executor.shutdown();
    }
}
