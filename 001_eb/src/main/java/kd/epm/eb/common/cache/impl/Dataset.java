package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dataset of a model (eb_dataset): the set of dimensions one cube of the model's data is kept in,
 * under one business model. A model of the old application has one dataset standing for the model.
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long businessModelId;

    public Dataset() {
    }

    public Dataset(Long id, String number) {
        setId(id);
        setNumber(number);
    }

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
}
