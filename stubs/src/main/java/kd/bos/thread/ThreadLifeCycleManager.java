// Stand-in for the host platform: manages the life of pool threads; here the pool is used as given
// (the one request context of the JVM is seen by every thread).
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ExecutorService executorService) {
        return executorService;
    }
}
