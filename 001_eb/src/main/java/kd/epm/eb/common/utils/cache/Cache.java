/*
 * Keeps string values and string-field hashes in one concurrent map for the JVM, each wrapped in
 * an Entry with an expiry time in milliseconds. Every read goes through live, which drops an
 * expired entry when it is touched; nothing sweeps entries in the background. A timeout of zero or
 * less never expires. hmSet copies the current hash, merges the new fields and stores a fresh map,
 * and is synchronized so concurrent hmSet calls do not lose each other's fields.
 */
package kd.epm.eb.common.utils.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The product's shared cache ({@link #get()}): one per JVM, entries dropped once their time is up.
 */
public final class Cache implements ICache {

    private static final Cache INSTANCE = new Cache();

    private final Map<String, Entry> entries = new ConcurrentHashMap<>(16);

    private Cache() {
    }

    public static ICache get() {
        return INSTANCE;
    }

    @Override
    public String get(String key) {
        Entry entry = live(key);
        // A key that holds a hash reads as null here, just as a missing or expired key does.
        return entry == null || entry.value instanceof Map ? null : (String) entry.value;
    }

    @Override
    public String get(String key, String field) {
        return hGet(key).get(field);
    }

    @Override
    public void set(String key, String value, long timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, expiry(timeout, unit)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> hGet(String key) {
        Entry entry = live(key);
        // Hands out a copy, so a caller changing the map does not change the cache; a key holding
        // a plain string reads as an empty hash.
        return entry != null && entry.value instanceof Map ? new HashMap<>((Map<String, String>) entry.value) : new HashMap<>(4);
    }

    @Override
    public synchronized void hmSet(String key, Map<String, String> fields, long timeout, TimeUnit unit) {
        Map<String, String> hash = hGet(key);
        hash.putAll(fields);
        // Each hmSet gives the whole hash a new expiry. For example, fields stored for 10 minutes
        // and then one more field stored for 1 minute all expire after 1 minute.
        entries.put(key, new Entry(new ConcurrentHashMap<>(hash), expiry(timeout, unit)));
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }

    private Entry live(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expireAt < System.currentTimeMillis()) {
            // The two-argument remove deletes only this stale entry, so a value that another
            // thread has just set under the key is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }

    private static long expiry(long timeout, TimeUnit unit) {
        // For example, 5 SECONDS gives now + 5000 ms.
        return timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + unit.toMillis(timeout);
    }

    private static final class Entry {
        private final Object value;
        private final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
