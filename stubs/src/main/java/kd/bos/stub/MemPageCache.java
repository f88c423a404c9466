// Stand-in for the host platform: a page's cache, a String map in memory.
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class MemPageCache implements IPageCache {
    private static final Map<String, MemPageCache> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private String pageId;
    private final Map<String, String> bigObjects = new LinkedHashMap<>();

    /** The cache of a page id: one per page, shared by every PageCache of that page. */
    public static MemPageCache of(String pageId) {
        if (pageId == null) {
            return new MemPageCache();
        }
        return PAGES.computeIfAbsent(pageId, k -> {
            MemPageCache c = new MemPageCache();
            c.pageId = k;
            return c;
        });
    }

    /** Drops a page's cache (its page closed). */
    public static void release(String pageId) {
        if (pageId != null) {
            PAGES.remove(pageId);
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }
}
