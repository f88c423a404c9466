/*
 * Finds the data sets of a catalog subtree with two queries. All catalogs of the model are read
 * once into a parent-to-children map, and the subtree under the given catalog is walked in memory.
 * A single in-filter query then fetches the model's data sets that lie in any of the collected
 * catalogs.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks up the data sets (eb_dataset) that a data set catalog (eb_datasetcatalog) holds.
 */
public final class DatasetCatalogHelper {

    private DatasetCatalogHelper() {
    }

    /** The ids of the model's data sets in the catalog and in every catalog below it. */
    public static Set<Long> getDatasetByCatalog(Long modelId, Long catalogId) {
        Set<Long> catalogIds = new HashSet<>(16);
        catalogIds.add(catalogId);
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_datasetcatalog", "id,parent",
                new QFilter[]{new QFilter("model", "=", modelId)});
        Map<Long, List<Long>> children = new HashMap<>(catalogs.size());
        for (DynamicObject catalog : catalogs) {
            children.computeIfAbsent(catalog.getLong("parent"), k -> new ArrayList<>(4)).add(catalog.getLong("id"));
        }
        List<Long> pending = new ArrayList<>(catalogIds);
        while (!pending.isEmpty()) {
            // Pending works as a stack, taking the last id each time, so the walk goes depth
            // first.
            List<Long> subs = children.get(pending.remove(pending.size() - 1));
            if (subs != null) {
                for (Long sub : subs) {
                    // Only ids not seen before are queued, so a catalog reached twice, even
                    // through a loop of parents, is walked once; e.g. catalog 1 with children 2
                    // and 3, and 4 under 2, gives {1, 2, 3, 4}.
                    if (catalogIds.add(sub)) {
                        pending.add(sub);
                    }
                }
            }
        }
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("catalog", "in", catalogIds)});
        Set<Long> ids = new HashSet<>(datasets.size());
        for (DynamicObject dataset : datasets) {
            ids.add(dataset.getLong("id"));
        }
        return ids;
    }
}
