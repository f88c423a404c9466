// Stand-in for the host platform: a named lock shared by the whole JVM. A plain lock is held by its DLock object
// (taking it again waits); a reentrant lock is held by its thread and counts how often it was taken.
package kd.bos.dlock;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, Holder> HELD = new HashMap<>();

    private static final class Holder {
        final Object owner;
        final String desc;
        final Date createTime = new Date();
        final String ownerName;
        int count;

        Holder(Object owner, String desc, String ownerName) {
            this.owner = owner;
            this.desc = desc;
            this.ownerName = ownerName;
        }
    }

    private final String key;
    private final String desc;
    private final boolean reentrant;
    private boolean fastMode;

    private DLock(String key, String desc, boolean reentrant) {
        this.key = key;
        this.desc = desc;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, null, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, null, true);
    }

    public static DLock createReentrant(String key, String desc) {
        return new DLock(key, desc, true);
    }

    /** The host skips its lock watchdog in fast mode; here it only marks the lock. */
    public DLock fastMode() {
        this.fastMode = true;
        return this;
    }

    private Object owner() {
        return reentrant ? Thread.currentThread() : this;
    }

    private boolean acquire() {
        Holder h = HELD.get(key);
        if (h == null) {
            h = new Holder(owner(), desc, Thread.currentThread().getName());
            HELD.put(key, h);
        } else if (!(reentrant && h.owner == owner())) {
            return false;
        }
        h.count++;
        return true;
    }

    public void lock() {
        synchronized (HELD) {
            while (!acquire()) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for lock " + key, e);
                }
            }
        }
    }

    public boolean tryLock() {
        synchronized (HELD) {
            return acquire();
        }
    }

    /** Waits at most the given milliseconds for the lock. */
    public boolean tryLock(long waitMillis) {
        long until = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (!acquire()) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            Holder h = HELD.get(key);
            if (h != null && h.owner == owner() && --h.count <= 0) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    public static DLockInfo getLockInfo(String key) {
        synchronized (HELD) {
            Holder h = HELD.get(key);
            return h == null ? null : new DLockInfo(key, h.desc, h.createTime, h.ownerName);
        }
    }

    /** Releases the named locks whoever holds them. */
    public static void forceUnlock(String... keys) {
        synchronized (HELD) {
            for (String key : keys) {
                HELD.remove(key);
            }
            HELD.notifyAll();
        }
    }

    public static void forceClear(String... keys) {
        forceUnlock(keys);
    }
}
