package kd.epm.eb.ebBusiness.MutexRequest;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;

/**
 * Mutual exclusion of pages over a key (such as a report that one page at a time may edit), held in the app
 * cache: a page takes the key when no other page holds it and gives it back when done.
 */
public class AppCacheMutexRequestService {

    private static final String REGION = "eb";

    private final IFormView view;
    private final String cacheKey;

    /**
     * @param view     the page that asks
     * @param cacheKey the kind of lock (the prefix of the keys in the cache)
     */
    public AppCacheMutexRequestService(IFormView view, String cacheKey) {
        this.view = view;
        this.cacheKey = cacheKey;
    }

    /**
     * Takes the key for this page; false when another page holds it.
     */
    public synchronized boolean requestMutex(String mutexKey) {
        // A null or empty key has nothing to lock and is always granted.
        if (mutexKey == null || mutexKey.isEmpty()) {
            return true;
        }
        IAppCache cache = AppCache.get(REGION);
        // The class-wide lock makes the check and the put one step across all instances in this
        // JVM. The method's own lock covers only this instance.
        synchronized (AppCacheMutexRequestService.class) {
            String holder = cache.get(key(mutexKey), String.class);
            // The same user and page taking the key again succeeds, so a page can re-request a key
            // it holds.
            if (holder != null && !holder.equals(owner())) {
                return false;
            }
            cache.put(key(mutexKey), owner());
        }
        return true;
    }

    /**
     * Gives the key back; with onlyOwn, only when this page holds it.
     */
    public synchronized void releaseMutexLock(String mutexKey, boolean onlyOwn) {
        if (mutexKey == null || mutexKey.isEmpty()) {
            return;
        }
        IAppCache cache = AppCache.get(REGION);
        synchronized (AppCacheMutexRequestService.class) {
            String holder = cache.get(key(mutexKey), String.class);
            // With onlyOwn false, the key is removed whoever holds it.
            if (holder != null && (!onlyOwn || holder.equals(owner()))) {
                cache.remove(key(mutexKey));
            }
        }
    }

    private String key(String mutexKey) {
        return cacheKey + ":" + mutexKey;
    }

    private String owner() {
        // The owner is the user id, "|" and the page id, for example "1001|p1". Without a view the
        // page id is empty, so all view-less instances of one user count as the same owner.
        return RequestContext.get().getUserId() + "|" + (view == null ? "" : view.getPageId());
    }
}
