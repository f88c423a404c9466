// Stand-in for the host platform: a shared cache region, here an in-memory map that keeps what is put
// (a value put with a timeout is dropped once it has expired).
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    private void expire(String key) {
        Long at = expiries.get(key);
        if (at != null && at < System.currentTimeMillis()) {
            values.remove(key);
            expiries.remove(key);
        }
    }

    public void put(String key, Object value) {
        expiries.remove(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Keeps the value for the given number of seconds. */
    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
        if (value != null && timeoutSeconds > 0) {
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        expire(key);
        return (T) values.get(key);
    }

    public boolean contains(String key) {
        expire(key);
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    /** Hash entries live under the hash's key as a map of field to value. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> hash(String key, boolean create) {
        expire(key);
        Object h = values.get(key);
        if (!(h instanceof Map)) {
            if (!create) {
                return null;
            }
            h = new ConcurrentHashMap<String, Object>();
            values.put(key, h);
        }
        return (Map<String, Object>) h;
    }

    public void hSet(String key, String field, Object value) {
        hash(key, true).put(field, value);
    }

    public void hmSet(String key, Map<String, ?> fields) {
        hash(key, true).putAll(fields);
    }

    public void hmSet(String key, Map<String, ?> fields, int timeoutSeconds) {
        hmSet(key, fields);
        if (timeoutSeconds > 0) {
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T hGet(String key, String field) {
        Map<String, Object> h = hash(key, false);
        return h == null ? null : (T) h.get(field);
    }

    public Map<String, Object> hGetAll(String key) {
        Map<String, Object> h = hash(key, false);
        return h == null ? new LinkedHashMap<>() : new LinkedHashMap<>(h);
    }

    public void hRemove(String key, String field) {
        Map<String, Object> h = hash(key, false);
        if (h != null) {
            h.remove(field);
        }
    }
}
