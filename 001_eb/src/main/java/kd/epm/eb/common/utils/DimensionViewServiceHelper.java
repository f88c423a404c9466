package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups on dimension views (eb_dimensionview: model, dimension, number, source). A base view
 * comes from no other view (source 0); an analysis view is made from a base view (its source).
 */
public class DimensionViewServiceHelper {

    private static final String VIEW = "eb_dimensionview";
    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The view a template uses for the dimension in the area: the area's own entry
     * ("number_areaIndex") when it has one, else the template's entry for the dimension.
     */
    public static Long getViewId(Map<String, Long> dimensionViews, String dimNumber, String areaIndex) {
        if (dimensionViews == null) {
            return null;
        }
        // The area's own entry, under "number_areaIndex", wins over the template-wide entry.
        Long viewId = dimensionViews.get(dimNumber + "_" + areaIndex);
        return viewId != null ? viewId : dimensionViews.get(dimNumber);
    }

    /** The template's view for the dimension in the area, else the one the dataset's business model uses. */
    public static Long getViewId(Map<String, Long> dimensionViews, Long datasetId, String dimNumber, String areaIndex) {
        Long viewId = getViewId(dimensionViews, dimNumber, areaIndex);
        // With no usable view in the template map, the view comes from the dataset's business
        // model.
        return IDUtils.isNotNull(viewId) ? viewId : getViewId(datasetId, dimNumber);
    }

    /** The view the business model of the dataset uses for the dimension, or null. */
    public static Long getViewId(Long datasetId, String dimNumber) {
        return DatasetServiceHelper.getViewIdByBusModelIdOfDim(DatasetServiceHelper.getBusModelIdByDataset(datasetId), dimNumber);
    }

    /** The analysis views of the model's dimension made from the view. */
    public static Set<Long> queryAnalyseViewIdByUse(Long modelId, Long viewId, Long dimensionId) {
        Set<Long> ids = new LinkedHashSet<>(8);
        // No view gives no analysis views, and nothing is queried.
        if (IDUtils.isNull(viewId)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(VIEW, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dimensionId), new QFilter("source", "=", viewId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The base view of the model's dimension, or null. */
    public Long queryBaseViewId(Long modelId, Long dimensionId) {
        return baseView(new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)});
    }

    public Long queryBaseViewIdByNumber(Long modelId, String dimNumber) {
        return baseView(new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNumber)});
    }

    /** The base view of each dimension that has one, by dimension id. */
    public Map<Long, Long> queryViewIdByDimIds(Collection<Long> dimIds) {
        Map<Long, Long> views = new LinkedHashMap<>(16);
        if (dimIds == null || dimIds.isEmpty()) {
            return views;
        }
        for (DynamicObject row : QueryServiceHelper.query(VIEW, "id,dimension,source", new QFilter("dimension", "in", dimIds).toArray(), "number")) {
            // A source of 0 marks a base view.
            if (IDUtils.toLong(row.get("source")) == 0L) {
                // When a dimension has several base views, the first by number is kept.
                views.putIfAbsent(IDUtils.toLong(row.get("dimension")), row.getLong("id"));
            }
        }
        return views;
    }

    /** The view of the number on the model's intercompany dimension, or null. */
    public Long getICViewId(String viewNumber, Long modelId, Long dimensionId) {
        DynamicObject row = QueryServiceHelper.queryOne(VIEW, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dimensionId), new QFilter("number", "=", viewNumber)});
        return row == null ? null : row.getLong("id");
    }

    private static Long baseView(QFilter[] filters) {
        // The first base view in number order is returned.
        for (DynamicObject row : QueryServiceHelper.query(VIEW, "id,source", filters, "number")) {
            if (IDUtils.toLong(row.get("source")) == 0L) {
                return row.getLong("id");
            }
        }
        return null;
    }
}
