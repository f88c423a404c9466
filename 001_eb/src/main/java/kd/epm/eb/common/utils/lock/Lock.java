package kd.epm.eb.common.utils.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分布式锁：按处理器给出的锁键加锁后执行，或按名称加一把锁执行一段代码。
 */
public class Lock {

    private static final Log log = LogFactory.getLog(Lock.class);

    /** Lock names given to {@link #lock(Runnable, String, long)} are kept under this prefix. */
    private static final String NAME_PREFIX = "eb/";
    /** How long a handler waits for each of its locks. */
    private static final long WAIT_MILLIS = 60_000L;
    /** How often the keys are worked out again when the data they came from changed meanwhile. */
    private static final int MAX_RETRY = 3;

    private Lock() {
    }

    /**
     * Runs the handler: without locking its {@code handler()}; else {@code beforeLock()}, then
     * takes its locks (the main key, or each of its lock keys within the main key, in ascending
     * order so that two handlers never wait on each other), runs {@code lockDo} and lets go.
     * When the data the keys were worked out from was rebuilt while waiting, the keys are worked
     * out again.
     */
    public static void doLock(LockHandler handler) {
        if (handler == null) {
            return;
        }
        if (!handler.isNeedLock()) {
            handler.handler();
            return;
        }
        Object lockObject = handler.beforeLock();
        for (int attempt = 0; ; attempt++) {
            Set<Long> keys = handler.getLockKeys();
            long timestamp = handler.getLockTimestamp();
            List<DLock> locks = acquire(handler, keys);
            try {
                if (attempt < MAX_RETRY && timestamp != 0L && keys != null) {
                    handler.getLockKeys();
                    if (handler.getLockTimestamp() != timestamp) {
                        continue;
                    }
                }
                handler.lockDo(lockObject);
                return;
            } finally {
                release(locks);
            }
        }
    }

    static List<DLock> acquire(LockHandler handler, Set<Long> keys) {
        String base = handler.getLockType() + "/" + handler.getLockMainKey();
        List<String> names = new ArrayList<>();
        if (keys == null) {
            names.add(base);
        } else {
            for (Long key : new TreeSet<>(keys)) {
                names.add(base + "/" + key);
            }
        }
        List<DLock> locks = new ArrayList<>(names.size());
        for (String name : names) {
            DLock lock = DLock.create(name);
            if (!lock.tryLock(WAIT_MILLIS)) {
                release(locks);
                log.info("budget-lock-log : lock timeout " + name);
                throw new KDBizException("lock timeout: " + name);
            }
            locks.add(lock);
        }
        return locks;
    }

    static void release(List<DLock> locks) {
        for (int i = locks.size() - 1; i >= 0; i--) {
            locks.get(i).unlock();
        }
        locks.clear();
    }

    /**
     * Runs the work under the named lock: waits for it at most {@code waitMillis} (0: takes it only
     * when free). False when the lock was not had, true when the work ran.
     */
    public static boolean lock(Runnable work, String lockName, long waitMillis) {
        DLock lock = DLock.create(NAME_PREFIX + lockName);
        boolean locked = waitMillis > 0 ? lock.tryLock(waitMillis) : lock.tryLock();
        if (!locked) {
            return false;
        }
        try {
            work.run();
            return true;
        } finally {
            lock.unlock();
        }
    }
}
