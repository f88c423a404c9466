/*
 * Drops a model's cached template dispense map from the _eb. app cache. Once the ThreadCache flag
 * has been set by the first removal, later calls return at once while that flag exists, even for
 * other model numbers.
 */
package kd.epm.eb.model.serviceHelper;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class AppCacheServiceHelper {
    public static final String APP_BCM = "_eb.";

    private static IAppCache getAppCache() {
        return AppCache.get(APP_BCM);
    }

    public static void removeTemplateDispenseCache(String modelNum) {
        if(ThreadCache.exists("haveDeleteTmplDispenseCache")){
            return ;
        }
        getAppCache().remove("tmpl_map_org_4dispense" + modelNum);
        ThreadCache.put("haveDeleteTmplDispenseCache",true);
    }
}
