package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the structure cache of a model, made from the entity store on first request and kept
 * in memory. A model not found in the store is not kept, so it is looked up again next time.
 */
public class ModelCacheContext {

    private static final Map<Long, IModelCacheHelper> CACHES = new ConcurrentHashMap<>(16);

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        IModelCacheHelper cached = modelId == null ? null : CACHES.get(modelId);
        if (cached != null) {
            return cached;
        }
        IModelCacheHelper helper = new ModelCacheHelper(modelId);
        if (modelId != null && helper.getModelobj() != null) {
            IModelCacheHelper raced = CACHES.putIfAbsent(modelId, helper);
            return raced != null ? raced : helper;
        }
        return helper;
    }
}
