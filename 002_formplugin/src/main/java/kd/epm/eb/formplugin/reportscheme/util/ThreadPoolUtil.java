package kd.epm.eb.formplugin.reportscheme.util;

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
        // Three core threads and up to processors plus one (at least three) in total. Because the
        // deque has no bound, tasks queue there and the pool never grows past the three core threads.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(3, Math.max(3, Runtime.getRuntime().availableProcessors() + 1),
                30, TimeUnit.SECONDS, new LinkedBlockingDeque<>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(@NotNull Runnable r) {
                        return new Thread(r, ResManager.loadKDString("全面预算-构造报表编制列表单据体行线程池任务",
                                "BgTaskExportTemplateService_0", "epm-eb-business"));
                    }
                });
        // Lets idle core threads exit after 30 seconds, so a pool that is no longer used does not
        // keep threads alive.
        poolExecutor.allowCoreThreadTimeOut(true);
        return poolExecutor;
    }

    /**
     * Each call builds a new pool, so callers own it and should shut it down after use.
     */
    public static ExecutorService getExecutorService() {
        ThreadPoolExecutor poolExecutor = createThreadPoolExecutor();
        return ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
    }
}
