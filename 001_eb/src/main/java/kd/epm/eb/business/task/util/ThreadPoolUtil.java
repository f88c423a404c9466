/*
 * Builds a new thread pool on every call to getExecutorService and returns it wrapped by the
 * platform's thread life-cycle manager. Nothing is cached, so each caller gets and owns a separate
 * pool.
 */
package kd.epm.eb.business.task.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.thread.ThreadLifeCycleManager;

import org.jetbrains.annotations.NotNull;

public class ThreadPoolUtil {
    private static ThreadPoolExecutor createThreadPoolExecutor() {
        // The queue is unbounded, so extra tasks wait in it, and the pool grows past its three
        // core threads only if the queue refuses a task.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(3,
                Math.max(3, Runtime.getRuntime().availableProcessors() + 1), 30L, TimeUnit.SECONDS,
                new LinkedBlockingDeque(), new ThreadFactory() {
                    @Override
                    public Thread newThread(@NotNull Runnable r) {
                        // Every thread in the pool gets the same localized name.
                        return new Thread(r, ResManager.loadKDString("全面预算-批量导入导出模板线程池任务", "BgTaskExportTemplateService_0", "epm-eb-business", new Object[0]));
                    }
                });
        // Core threads also stop after 30 idle seconds, so an unused pool shrinks to zero threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }
    public static ExecutorService getExecutorService() {
        ThreadPoolExecutor threadPoolExecutor = createThreadPoolExecutor();
        return ThreadLifeCycleManager.wrapExecutorService(threadPoolExecutor);

    }

}
