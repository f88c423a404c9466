// Stand-in for the host platform: the page cache of a permission form (what its plugin keeps between requests).
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.IPageCache;

public class PermPageCacheUtil {
    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }
}
