package kd.epm.eb.common.utils.lock;

import java.util.List;
import java.util.Set;

import kd.bos.dlock.DLock;

import kd.epm.eb.common.utils.LogStats;

/**
 * 加锁处理器：说明要锁什么（锁类型、主键、锁键），以及加锁前后要做的事；由 {@link Lock#doLock} 调用。
 */
public abstract class LockHandler {

    private boolean needLock = true;
    private LogStats stats;
    /** The locks taken by {@link #tryLock()}, held until {@link #unlock()}. */
    private List<DLock> heldLocks;

    public boolean isNeedLock() {
        return needLock;
    }

    public void setNeedLock(boolean needLock) {
        this.needLock = needLock;
    }

    public LogStats getStats() {
        if (stats == null) {
            stats = new LogStats("budget-lock-log :");
        }
        return stats;
    }

    /**
     * Takes this handler's locks (its main key, or each of its lock keys) when it needs locking, waiting for each as
     * {@link Lock#doLock} does (a lock not had in time raises the lock timeout), and holds them until {@link #unlock()};
     * a second call keeps the locks already held.
     */
    public void tryLock() {
        if (!isNeedLock() || heldLocks != null) {
            return;
        }
        heldLocks = Lock.acquire(this, getLockKeys());
    }

    /** Lets go of the locks {@link #tryLock()} took. */
    public void unlock() {
        if (heldLocks != null) {
            Lock.release(heldLocks);
            heldLocks = null;
        }
    }

    /** The kind of lock, the first part of every lock key. */
    public String getLockType() {
        return "eb/lock";
    }

    /** The main key: what the locks are taken within (e.g. the model). */
    public abstract Long getLockMainKey();

    /** The keys to lock within the main key; null locks the main key as a whole. */
    public abstract Set<Long> getLockKeys();

    /** When the data the lock keys were worked out from was built (0 when it does not matter). */
    public abstract long getLockTimestamp();

    /** The work when no lock is needed. */
    public abstract void handler();

    /** The work before the locks are taken; its result is given to {@link #lockDo(Object)}. */
    public abstract Object beforeLock();

    /** The work done while the locks are held. */
    public abstract void lockDo(Object lockObject);
}
