// Stand-in for the host platform: the cache of an app (a region of key/value pairs).
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
