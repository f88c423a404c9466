// Stand-in for the host platform: values cached for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<?> supplier) {
        return (T) CACHE.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    /** Drops what the current thread cached: the host does this when a request ends. */
    public static void clear() {
        CACHE.get().clear();
    }
}
