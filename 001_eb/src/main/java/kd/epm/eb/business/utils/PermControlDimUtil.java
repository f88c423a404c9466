/*
 * Reads and writes a model's permission control dimensions, stored as dimension numbers joined by
 * "!" in one field of the model record. getPermControlDim turns the stored text into dimensions
 * the model cache still knows. savePermControlDim writes the text back. prePermControlDim chains
 * the two to drop stale numbers and to fall back to the entity dimension.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 体系的权限管控维度：以维度编码用 "!" 连接，存于体系（epm_model）的 permcontroldims 字段。
 */
public class PermControlDimUtil {

    private static final String MODEL_ENTITY = "epm_model";
    private static final String FIELD = "permcontroldims";
    private static final String SEPARATOR = "!";

    private PermControlDimUtil() {
    }

    /**
     * 体系中仍存在的权限管控维度，按保存的顺序；未设置时为空列表（可修改）。
     */
    public static List<Dimension> getPermControlDim(Long modelId) {
        List<Dimension> dims = new ArrayList<>(16);
        // Loads only the one field from the model record; a missing model is treated as no
        // setting.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, MODEL_ENTITY, FIELD);
        String value = model == null ? null : model.getString(FIELD);
        if (StringUtils.isEmpty(value)) {
            return dims;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Empty segments, as in "A!!B", are skipped, and numbers the model cache no longer knows
        // are dropped, so the saved order is kept for the rest.
        for (String number : value.split(SEPARATOR)) {
            Dimension dimension = StringUtils.isEmpty(number) ? null : modelCacheHelper.getDimension(number);
            if (dimension != null) {
                dims.add(dimension);
            }
        }
        return dims;
    }

    public static void savePermControlDim(Long modelId, String dimNumbers) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, MODEL_ENTITY, FIELD);
        // Without a model record nothing is saved.
        if (model == null) {
            return;
        }
        model.set(FIELD, dimNumbers);
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * 导入体系后整理权限管控维度：去掉体系中已没有的维度；一个也没有时设为组织维度。
     */
    public static void prePermControlDim(Long modelId) {
        List<String> numbers = new ArrayList<>(16);
        getPermControlDim(modelId).forEach(e -> numbers.add(e.getNumber()));
        // The entity dimension is only the default when the model has it; otherwise an empty
        // string is saved. Stored "Entity!Old", with Old removed from the model, becomes "Entity".
        if (numbers.isEmpty() && ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber()) != null) {
            numbers.add(SysDimensionEnum.Entity.getNumber());
        }
        savePermControlDim(modelId, String.join(SEPARATOR, numbers));
    }
}
