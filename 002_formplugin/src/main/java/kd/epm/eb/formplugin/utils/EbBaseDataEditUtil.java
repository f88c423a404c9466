package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 基础资料字段的编辑辅助。
 */
public class EbBaseDataEditUtil {

    /** Page-cache keys of the member-permission filters kept for the base data (dimension) fields start with this. */
    public static final String BASEDATA_QFILTER_CACHE_PREFIX = "basedataqfilter_";

    private EbBaseDataEditUtil() {
    }

    /** Drops every cached base data filter of the view, so the next F7 reads the member permission again. */
    public static void clearBaseDataQfilterCache(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        Map<String, String> all = pageCache.getAll();
        // Nothing cached means nothing to drop.
        if (all == null || all.isEmpty()) {
            return;
        }
        // The keys are copied before anything is removed, so the loop does not walk the map it
        // changes.
        List<String> keys = new ArrayList<>(all.keySet());
        for (String key : keys) {
            // The match ignores case, so the prefix constant must stay lower case.
            if (key != null && key.toLowerCase().startsWith(BASEDATA_QFILTER_CACHE_PREFIX)) {
                pageCache.remove(key);
            }
        }
    }
}
