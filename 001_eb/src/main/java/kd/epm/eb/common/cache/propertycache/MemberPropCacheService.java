package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * Hands out the custom property cache of a model, made on first request.
 */
public class MemberPropCacheService {

    /**
     * One cache per model id, shared across threads. computeIfAbsent on a ConcurrentHashMap runs
     * the mapping function at most once per key, even when calls arrive together. The mapping
     * function here is the database load.
     */
    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>(16);

    private MemberPropCacheService() {
    }

    /**
     * A null modelId throws NullPointerException, because ConcurrentHashMap takes no null keys.
     */
    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHES.computeIfAbsent(modelId, MemberPropCache::new);
    }

    /**
     * Drops the model's property cache and reads it again.
     */
    public static MemberPropCache rebulid(Long modelId) {
        // Removing first makes the next getOrCreate build a fresh cache. A caller that already
        // holds the old cache keeps seeing the old values.
        CACHES.remove(modelId);
        return getOrCreate(modelId);
    }
}
