package kd.epm.eb.common.utils.base;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;

/**
 * Objects kept as JSON in a page's cache (under their class name or a key), and a short-lived in-JVM cache of
 * computed values.
 */
public class CacheUtils {

    /**
     * One cache shared by every caller in the JVM. An entry lives ten minutes from its last write,
     * and past 1000 entries some are evicted.
     */
    private static final Cache<String, Object> LOADING_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(1000).build();

    private CacheUtils() {
    }

    /** The object of the class kept in the page cache under the class name, or null. */
    public static <T> T get(IPageCache pageCache, Class<T> type) {
        return JsonUtils.readValue(pageCache.get(type.getName()), type);
    }

    public static <T> T get(IPageCache pageCache, String key, Class<T> type) {
        return JsonUtils.readValue(pageCache.get(key), type);
    }

    public static <T> T get(IPageCache pageCache, String key, TypeReference<T> type) {
        return JsonUtils.readValue(pageCache.get(key), type);
    }

    /** Keeps the object in the page cache under its class name. */
    public static void put(IPageCache pageCache, Object value) {
        // The key is the runtime class name, so reading it back needs that exact class, not a
        // supertype.
        pageCache.put(value.getClass().getName(), JsonUtils.getJsonString(value));
    }

    public static void put(IPageCache pageCache, String key, Object value) {
        pageCache.put(key, JsonUtils.getJsonString(value));
    }

    public static void setBoolean(IPageCache pageCache, String key, boolean value) {
        pageCache.put(key, String.valueOf(value));
    }

    public static boolean getBoolean(IPageCache pageCache, String key) {
        // A missing key reads as false, because parseBoolean gives false for null.
        return Boolean.parseBoolean(pageCache.get(key));
    }

    /** The value kept under the key, computed and kept (for ten minutes) when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T loadingCacheComputeIfAbsent(String key, Supplier<T> loader) {
        try {
            // The loader runs only when the key is absent. Concurrent callers for the same key
            // wait for the one load instead of each loading.
            return (T) LOADING_CACHE.get(key, loader::get);
        } catch (ExecutionException e) {
            // The loader's failure is turned into a business exception with the cause's message,
            // or this exception's own message when there is no cause.
            throw new KDBizException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        }
    }

    public static Object loadingCacheGet(String key) {
        return LOADING_CACHE.getIfPresent(key);
    }

    public static void loadingCachePut(String key, Object value) {
        LOADING_CACHE.put(key, value);
    }

    public static void loadingCacheInvalidate(String key) {
        LOADING_CACHE.invalidate(key);
    }
}
