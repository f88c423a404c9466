/*
 * Loads a model's centralized control schemes from the eb_centralized_entity store, keeps the ones
 * that belong to the requested business model or to none, and caches the resulting list for sixty
 * seconds. On a cache hit the stored list is returned as it is. On a miss the method parses the
 * key, queries the store, filters the schemes and stores the list.
 */
package kd.epm.eb.common.cache.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.control.Centralized;

/**
 * 预算控制用到的缓存数据。
 */
public class BgControlCache {

    private static final String CENTRALIZED = "bgControlCentralized_";
    private static final int TIMEOUT_SECONDS = 60;

    private BgControlCache() {
    }

    /**
     * The centralized (归口) control schemes of a model, keyed "modelId@busModelId": those of the
     * model for that business model and those with no business model; kept for a minute.
     */
    @SuppressWarnings("unchecked")
    public static List<Centralized> getCentralized(String key) {
        // The prefix separates these entries from other keys in the same cache.
        List<Centralized> cached = CacheServiceHelper.get(CENTRALIZED + key, List.class);
        if (cached != null) {
            return cached;
        }
        String[] ids = key.split("@");
        Long modelId = IDUtils.toLong(ids[0]);
        // A key with no "@" part compares each scheme's business model to 0; for example "123"
        // reads the schemes of model 123.
        Long busModelId = ids.length > 1 ? IDUtils.toLong(ids[1]) : 0L;
        List<Centralized> list = new ArrayList<>();
        // An unusable model id yields an empty list, which is still cached below.
        if (IDUtils.isNotNull(modelId)) {
            QFilter filter = new QFilter("model", QCP.equals, modelId);
            for (DynamicObject scheme : BusinessDataServiceHelper.load("eb_centralized_entity",
                    "id,number,model,bussmodel,account,dimension,orgrange.entity,orgrange.dimensionrange,orgrange.entityrange",
                    filter.toArray())) {
                Centralized centralized = Centralized.of(scheme);
                // A scheme without a business model applies to every business model.
                if (IDUtils.isNull(centralized.getBusModelId()) || centralized.getBusModelId().equals(busModelId)) {
                    list.add(centralized);
                }
            }
        }
        // Empty results are cached too, so a model with no schemes is not queried again until the
        // entry times out.
        CacheServiceHelper.put(CENTRALIZED + key, list, TIMEOUT_SECONDS);
        return list;
    }
}
