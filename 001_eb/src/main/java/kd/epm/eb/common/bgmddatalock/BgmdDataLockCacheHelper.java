package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the data lock cache of each model and business model, until the locks change.
 */
public class BgmdDataLockCacheHelper {

    /**
     * Shared by all threads and requests, so a concurrent map keeps puts and clears from different
     * threads from corrupting it.
     */
    private static final Map<String, IBgmdDataLockCache> CACHES = new ConcurrentHashMap<>(16);

    private BgmdDataLockCacheHelper() {
    }

    static IBgmdDataLockCache getDataLock(Long modelId, Long bizModelId) {
        return CACHES.get(key(modelId, bizModelId));
    }

    static void putDataLock(Long modelId, Long bizModelId, IBgmdDataLockCache cache) {
        CACHES.put(key(modelId, bizModelId), cache);
    }

    /**
     * Drops the kept data locks of the model's business model, so the next check reads them again.
     */
    public static void clearDataLock(Long modelId, Long bizModelId) {
        CACHES.remove(key(modelId, bizModelId));
    }

    private static String key(Long modelId, Long bizModelId) {
        // Key is "modelId_bizModelId", e.g. 10 and 20 give "10_20"; a null id becomes "null" in
        // the key.
        return modelId + "_" + bizModelId;
    }
}
