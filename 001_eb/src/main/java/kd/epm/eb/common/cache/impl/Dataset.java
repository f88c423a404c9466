package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dataset of a model (eb_dataset): the set of dimensions one cube of the model's data is kept in,
 * under one business model. A model of the old application has one dataset standing for the model.
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long businessModelId;
    /**
     * A LinkedHashSet keeps each view id once, in the order it was first added.
     */
    private final Set<Long> viewIds = new LinkedHashSet<>(4);
    private final List<Dimension> dimensions = new ArrayList<>(4);

    public Dataset() {
    }

    public Dataset(Long id, String number) {
        setId(id);
        setNumber(number);
    }

    /**
     * A null row gives null. The id, model and business model go through Member.longValue, so a
     * missing or empty field becomes 0 and a reference object becomes its primary key.
     */
    public static Dataset of(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Dataset dataset = new Dataset(Member.longValue(row, "id"), row.getString("number"));
        dataset.setName(Member.stringValue(row, "name"));
        dataset.modelId = Member.longValue(row, "model");
        dataset.businessModelId = Member.longValue(row, "businessmodel");
        return dataset;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    /** The dimension views of the dataset's business model. */
    public Set<Long> getViewIds() {
        return viewIds;
    }

    public void addViewIds(Collection<Long> ids) {
        if (ids != null) {
            viewIds.addAll(ids);
        }
    }

    /** Adds the views of a business model given by dimension number (0 or none for a dimension without a view is skipped). */
    public void addViewIds(java.util.Map<String, Long> viewsByDimNumber) {
        if (viewsByDimNumber != null) {
            // Null and 0 ids are dropped. An id already in the set is not added twice.
            viewsByDimNumber.values().stream().filter(id -> id != null && id != 0L).forEach(viewIds::add);
        }
    }

    /** The dimensions set on this dataset object (those a cube change is about). */
    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void addDimension(Dimension dimension) {
        // Null is ignored. A dimension already in the list (by equals) is not added again.
        if (dimension != null && !dimensions.contains(dimension)) {
            dimensions.add(dimension);
        }
    }
}
