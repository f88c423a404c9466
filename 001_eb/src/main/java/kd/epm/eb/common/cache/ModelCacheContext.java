package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the structure cache of a model, made from the entity store on first request and kept
 * in memory. A model not found in the store is not kept, so it is looked up again next time. A
 * thread also keeps the caches it used until {@link #remove()}; a save of model, dimension or
 * member data drops a model's cache with {@link #removeModel(Long)}, so it is read again.
 */
public class ModelCacheContext {

    private static final Map<Long, IModelCacheHelper> CACHES = new ConcurrentHashMap<>(16);
    private static final ThreadLocal<Map<Long, IModelCacheHelper>> THREAD_CACHES = ThreadLocal.withInitial(() -> new HashMap<>(4));
    private static final AtomicLong GENERATION = new AtomicLong();

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        // The thread's own map is read first, then the shared one. A shared hit is also put in the
        // thread's map, so this thread keeps the same instance even after another thread drops the
        // shared entry.
        IModelCacheHelper cached = modelId == null ? null : THREAD_CACHES.get().get(modelId);
        if (cached == null && modelId != null) {
            cached = CACHES.get(modelId);
        }
        if (cached != null) {
            THREAD_CACHES.get().put(modelId, cached);
            return cached;
        }
        // Generation read before loading: if removeModel or removeAllModel runs while this cache
        // is built, it may hold old data, so it is returned but not kept.
        long generation = GENERATION.get();
        IModelCacheHelper helper = new ModelCacheHelper(modelId);
        // A null id or a model not in the store is returned but never kept, so it is looked up
        // again next time.
        if (modelId != null && helper.getModelobj() != null) {
            // Another thread may have kept a cache first; that one is then used instead of this
            // one.
            IModelCacheHelper raced = CACHES.putIfAbsent(modelId, helper);
            IModelCacheHelper kept = raced != null ? raced : helper;
            if (GENERATION.get() != generation) {
                CACHES.remove(modelId, helper);
                return helper;
            }
            THREAD_CACHES.get().put(modelId, kept);
            return kept;
        }
        return helper;
    }

    /**
     * As {@link #getOrCreate(Long)}; with reload the model's cache is dropped first and read again
     * from the store (the callers ask for it after saving model, dimension or member data).
     */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean reload) {
        if (reload) {
            removeModel(modelId);
        }
        return getOrCreate(modelId);
    }

    /**
     * Forgets the caches the current thread used.
     */
    public static void remove() {
        THREAD_CACHES.remove();
    }

    /**
     * Drops the model's cache, so the next request reads the model again from the store.
     */
    public static void removeModel(Long modelId) {
        if (modelId != null) {
            GENERATION.incrementAndGet();
            CACHES.remove(modelId);
            THREAD_CACHES.get().remove(modelId);
        }
    }

    public static void removeAllModel() {
        GENERATION.incrementAndGet();
        CACHES.clear();
        THREAD_CACHES.remove();
    }
}
