// Stand-in for the host platform: drops the cached data of an entity. The stand-in's loads read the entity store
// directly and keep no such cache, so there is nothing to drop.
package kd.bos.org.manager;

public class CacheManager {
    public static void removeCache(String entityKey) {
        // no per-entity data cache in the stand-in
    }
}
