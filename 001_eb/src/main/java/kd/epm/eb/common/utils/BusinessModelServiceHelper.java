package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Look-ups on the business models of a model (eb_businessmodel): the view each one uses for a
 * dimension (viewentry: dimension, view; no view means the dimension's own tree) and the datasets
 * (eb_dataset.businessmodel) that sit in it.
 */
public class BusinessModelServiceHelper {

    private static final String BUSINESS_MODEL = "eb_businessmodel";
    /**
     * The instance holds no state, so the one instance can be shared.
     */
    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The views of the business model by dimension number (0 where a dimension uses its own tree). */
    public static Map<String, Long> getViewIds(Long busModelId) {
        return getViewIds(busModelId, false);
    }

    /**
     * The views of the business model by dimension number; with includeBase, a view made from
     * another view is replaced by the base view it comes from.
     */
    public static Map<String, Long> getViewIds(Long busModelId, boolean includeBase) {
        if (IDUtils.isNull(busModelId)) {
            // No id gives an empty map without a query.
            return new LinkedHashMap<>(0);
        }
        if (includeBase) {
            // With includeBase the views come from the cache of the business model's model. If the
            // business model row is missing, this falls back to the plain entries, without base
            // views.
            DynamicObject biz = QueryServiceHelper.queryOne(BUSINESS_MODEL, "model", new QFilter("id", "=", busModelId).toArray());
            if (biz != null) {
                return ModelCacheContext.getOrCreate(IDUtils.toLong(biz.get("model"))).getViewsByBusModelIncludeBase(busModelId);
            }
        }
        Map<String, Long> views = new LinkedHashMap<>(16);
        for (DynamicObject row : viewEntries(busModelId)) {
            String dimNumber = row.getString("viewentry.dimension.number");
            // Entries without a dimension number are skipped; a dimension listed twice keeps its
            // last view.
            if (dimNumber != null) {
                views.put(dimNumber, IDUtils.toLong(row.get("viewentry.view")));
            }
        }
        return views;
    }

    /** The view the business model uses for the dimension, or null when it names none. */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId) {
        if (IDUtils.isNull(busModelId) || dimNumber == null) {
            return null;
        }
        // With a model id the view comes from that model's cache and no query runs. Without one,
        // every call queries the entries.
        if (IDUtils.isNotNull(modelId)) {
            return ModelCacheContext.getOrCreate(modelId).getViewByBusModelAndDimNumber(busModelId, dimNumber);
        }
        return getViewIds(busModelId).get(dimNumber);
    }

    /** The views the business model uses for the dimensions, by dimension id (those it names a view for). */
    public Map<Long, Long> getViewIds(Long busModelId, Collection<Long> dimIds) {
        Map<Long, Long> views = new HashMap<>(16);
        if (IDUtils.isNull(busModelId)) {
            return views;
        }
        for (DynamicObject row : viewEntries(busModelId)) {
            Long dimId = IDUtils.toLong(row.get("viewentry.dimension"));
            // A null dimIds keeps every entry.
            if (dimIds == null || dimIds.contains(dimId)) {
                views.put(dimId, IDUtils.toLong(row.get("viewentry.view")));
            }
        }
        return views;
    }

    public DynamicObject getBusinessModel(Long busModelId) {
        if (IDUtils.isNull(busModelId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(busModelId, BUSINESS_MODEL);
    }

    /** The ids of the model's business models. */
    public List<Long> getBusModelIdsByModelId(Long modelId) {
        List<Long> ids = new ArrayList<>(8);
        // Ordered by number, so the list order is stable between calls.
        for (DynamicObject row : QueryServiceHelper.query(BUSINESS_MODEL, "id", new QFilter("model", "=", modelId).toArray(), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The ids of the datasets in the business model. */
    public List<Long> queryDataSetIds(Long busModelId) {
        List<Long> ids = new ArrayList<>(8);
        if (IDUtils.isNull(busModelId)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "=", busModelId).toArray(), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The ids of the dimensions the business model names. */
    public Set<Long> queryDimIdByBizModelId(Long busModelId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (IDUtils.isNull(busModelId)) {
            return ids;
        }
        for (DynamicObject row : viewEntries(busModelId)) {
            Long dimId = IDUtils.toLong(row.get("viewentry.dimension"));
            // A dimension id of 0 is left out; the set keeps entry order and holds each id once.
            if (dimId != 0L) {
                ids.add(dimId);
            }
        }
        return ids;
    }

    /** Whether the business model names the dimension. */
    public boolean queryDimIdByBizModelId(Long busModelId, Long dimensionId) {
        // Runs the entry query on every call; checking several dimensions is cheaper with the set
        // form called once.
        return queryDimIdByBizModelId(busModelId).contains(dimensionId);
    }

    /** The dimensions named by each of the business models, by business model id. */
    public Map<Long, Set<Long>> getRefDimsByBCRIds(Collection<Long> busModelIds) {
        Map<Long, Set<Long>> dims = new LinkedHashMap<>(16);
        // A null collection gives an empty map. Each business model costs one query, and a
        // repeated id maps to one key.
        if (busModelIds != null) {
            for (Long busModelId : busModelIds) {
                dims.put(busModelId, queryDimIdByBizModelId(busModelId));
            }
        }
        return dims;
    }

    /** The model's business models that use the dimension's own tree (no view) for the dimension. */
    public List<Long> getRefBaseViewBizModelIdsByDimId(Long modelId, Long dimensionId) {
        List<Long> ids = new ArrayList<>(8);
        // The query yields a row per view entry, so one business model appears in several rows;
        // the contains check keeps each id once, in number order.
        for (DynamicObject row : QueryServiceHelper.query(BUSINESS_MODEL, "id,viewentry.dimension,viewentry.view",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            Long id = row.getLong("id");
            // dimensionId is dereferenced, so it must not be null.
            if (dimensionId.equals(IDUtils.toLong(row.get("viewentry.dimension"))) && IDUtils.toLong(row.get("viewentry.view")) == 0L
                    && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * One row per view entry of the business model.
     */
    private static List<DynamicObject> viewEntries(Long busModelId) {
        return QueryServiceHelper.query(BUSINESS_MODEL, "viewentry.dimension,viewentry.dimension.number,viewentry.view",
                new QFilter("id", "=", busModelId).toArray());
    }
}
