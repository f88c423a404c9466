// Stand-in for the host platform: writes a list's state to its page cache.
package kd.bos.list;

import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
