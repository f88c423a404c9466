/*
 * Caches rows per business entry as nested maps, with a lookup that tolerates a null cache.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务明细分录的缓存：业务分录标识（如 bizentryentity1）- 行标识 - 行数据。
 */
public class BizEntryCacheData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, but setBizEntryCache can set null, which getBizEntryDynamicObjCol guards
     * against.
     */
    private Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = new HashMap<>(4);

    public Map<String, Map<String, SimpleDynamicObject>> getBizEntryCache() {
        return bizEntryCache;
    }

    public void setBizEntryCache(Map<String, Map<String, SimpleDynamicObject>> bizEntryCache) {
        this.bizEntryCache = bizEntryCache;
    }

    /**
     * Returns null both when the cache is null and when nothing is cached for entityNumber, so
     * callers cannot tell the two cases apart.
     */
    public Map<String, SimpleDynamicObject> getBizEntryDynamicObjCol(String entityNumber) {
        return bizEntryCache == null ? null : bizEntryCache.get(entityNumber);
    }
}
