package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.MutexPojo;

/**
 * Locks around operations, and mutex records (who is editing what) kept in the distributed cache by key.
 */
public class LockUtils {

    private static final Log log = LogFactory.getLog(LockUtils.class);

    private static final String MUTEX_REGION = "eb_mutex";

    private LockUtils() {
    }

    /**
     * Runs the block holding the lock of the key, in a transaction (rolled back when the block fails). When another
     * operation holds the lock the block is not run and the user is told to try again later.
     */
    public static void lockWithTxHandle(String keyString, Runnable block) {
        DLock lock = DLock.create(keyString);
        // This fails at once instead of waiting. The lock is not held then, so the finally below
        // is never reached.
        if (!lock.tryLock()) {
            throw new KDBizException(ResManager.loadKDString("其他用户正在操作，请稍后再试。", "LockUtils_0", "epm-eb-common"));
        }
        // The transaction opens only after the lock is taken. Try-with-resources closes it before
        // the finally releases the lock, so the next holder starts after this transaction has
        // ended.
        try (TXHandle txHandle = TX.required(keyString)) {
            try {
                block.run();
            } catch (RuntimeException | Error e) {
                txHandle.markRollback();
                throw e;
            }
        } finally {
            lock.unlock();
        }
    }

    /** Releases the lock of the key whoever holds it (e.g. one left by a failed operation). */
    public static void forceUnlock(String keyString) {
        DLock.forceUnlock(keyString);
    }

    /** The key under its prefix: prefix + "_" + key. */
    public static String getPrefixKeyString(String prefixString, String keyString) {
        // A null key gives "prefix_null", for example ("eb", null) -> "eb_null".
        return prefixString + "_" + keyString;
    }

    public static List<String> getPrefixKeyStringList(String prefixString, Collection<?> keys) {
        // A null collection gives an empty list.
        List<String> keyStringList = new ArrayList<>(keys == null ? 0 : keys.size());
        if (keys != null) {
            for (Object key : keys) {
                keyStringList.add(getPrefixKeyString(prefixString, ObjUtils.getString(key)));
            }
        }
        return keyStringList;
    }

    /** The mutex records held under the keys (keys without one are left out). */
    public static List<MutexPojo> getMutexList(List<String> keyStringList) {
        DistributeSessionlessCache cache = getCache();
        List<MutexPojo> mutexPojoList = new ArrayList<>(keyStringList == null ? 0 : keyStringList.size());
        if (keyStringList == null) {
            return mutexPojoList;
        }
        for (String keyString : keyStringList) {
            String json = cache.get(keyString);
            if (json != null) {
                mutexPojoList.add(JsonUtils.readValue(json, MutexPojo.class));
            }
        }
        return mutexPojoList;
    }

    /**
     * Records the mutexes under their keys, except where another user already holds the key. Returns the records
     * now held (the new ones, and those of other users kept).
     */
    public static List<MutexPojo> setMutexList(List<MutexPojo> mutexPojoList) {
        DistributeSessionlessCache cache = getCache();
        List<MutexPojo> heldMutexPojoList = new ArrayList<>(mutexPojoList == null ? 0 : mutexPojoList.size());
        if (mutexPojoList == null) {
            return heldMutexPojoList;
        }
        // Each key is read and written under the class lock, so two callers in this JVM cannot
        // both take a free key.
        synchronized (LockUtils.class) {
            for (MutexPojo mutexPojo : mutexPojoList) {
                String json = cache.get(mutexPojo.getKeyString());
                MutexPojo existing = json == null ? null : JsonUtils.readValue(json, MutexPojo.class);
                // A record without a user id, or with the caller's own id, is overwritten by the
                // new one.
                if (existing != null && existing.getUserIdLong() != null && !existing.getUserIdLong().equals(mutexPojo.getUserIdLong())) {
                    heldMutexPojoList.add(existing);
                    continue;
                }
                cache.put(mutexPojo.getKeyString(), JsonUtils.getJsonString(mutexPojo));
                heldMutexPojoList.add(mutexPojo);
            }
        }
        return heldMutexPojoList;
    }

    /** Removes the current user's mutex records under the keys (another user's records stay); the scope names them in the log. */
    public static void removeMutexPojoList(String scopeString, List<String> keyStringList) {
        if (keyStringList == null) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        DistributeSessionlessCache cache = getCache();
        // The owner check and the removal run under the same class lock as setMutexList.
        synchronized (LockUtils.class) {
            for (MutexPojo mutexPojo : getMutexList(keyStringList)) {
                // Records without a user id are removed for any user.
                if (mutexPojo.getUserIdLong() == null || mutexPojo.getUserIdLong() == currUserId) {
                    cache.remove(mutexPojo.getKeyString());
                    log.info("mutex released in " + scopeString + ": " + mutexPojo.getKeyString());
                }
            }
        }
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MUTEX_REGION);
    }
}
