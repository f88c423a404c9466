// Stand-in for the host platform: the cache of a page, by page id: every PageCache of one page id reads the same values.
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.stub.MemPageCache;

public class PageCache implements IPageCache {
    private final String pageId;
    private final MemPageCache store;

    public PageCache(String pageId) {
        this.pageId = pageId;
        this.store = MemPageCache.of(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return store.get(key);
    }

    @Override
    public void put(String key, String value) {
        store.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        store.put(values);
    }

    @Override
    public void remove(String key) {
        store.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return store.getAll();
    }

    @Override
    public String getBigObject(String key) {
        return store.getBigObject(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        store.putBigObject(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        store.removeBigObject(key);
    }
}
