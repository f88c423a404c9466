// Stand-in for the host platform: a named pool of worker threads in this JVM.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {
    void execute(Runnable task);

    <T> Future<T> submit(Callable<T> task);

    Future<?> submit(Runnable task);

    /** Runs the task on a worker under the given request context (the caller's user and tenant). */
    <T> Future<T> submit(Callable<T> task, kd.bos.context.RequestContext context);

    void close();
}
