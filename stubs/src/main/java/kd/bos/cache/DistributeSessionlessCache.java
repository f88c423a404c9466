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

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
