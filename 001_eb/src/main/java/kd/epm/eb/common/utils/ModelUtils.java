package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * Reads models (epm_model).
 */
public class ModelUtils {

    private static final String MODEL = "epm_model";

    private ModelUtils() {
    }

    /** The epm_model record, or null. */
    public static DynamicObject getModel(Long modelId) {
        // Null and 0 return null without loading anything.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, MODEL);
    }

    /** The models of the ids, by id (ids with no model are left out). */
    public static Map<Long, BizModel> getModel(Collection<Long> modelIds) {
        Map<Long, BizModel> models = new LinkedHashMap<>();
        if (modelIds == null || modelIds.isEmpty()) {
            return models;
        }
        // Only id, number, name and reporttype are loaded, so these BizModels see only those
        // fields.
        DynamicObject[] rows = BusinessDataServiceHelper.load(MODEL, "id,number,name,reporttype", new QFilter[]{new QFilter("id", "in", modelIds)});
        for (DynamicObject row : rows) {
            // The map follows the order of the loaded rows, not the order of modelIds.
            models.put(row.getLong("id"), new BizModel(row));
        }
        return models;
    }

    /** The model as budget control sees it, or null when there is no such model. */
    public static BizModel getBizModel(Long modelId) {
        DynamicObject model = getModel(modelId);
        // Built from the record loaded in getModel(Long), unlike the BizModels of
        // getModel(Collection), which read only four fields.
        return model == null ? null : new BizModel(model);
    }
}
