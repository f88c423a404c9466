package kd.epm.eb.formplugin.template;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Dimension setting form of a fixed template. Like the partition setting form it holds the template model being
 * edited (custom parameter and page cache "templateModel") and gives {@link BgFixTemplateDimSettingVarPlugin} the
 * dimension look-ups and F7 field building it needs; it also answers the dimensions the template can use.
 */
public class BgFixTemplateDimSettingPlugin extends BgTemplatePartitionSettingPlugin {

    /**
     * Numbers of the dimensions the template can use: those of its data set when it has one, else the model's.
     */
    public Set<String> getDimNumbers() {
        // The set keeps the order of the dimension list and drops repeated numbers.
        Set<String> numbers = new LinkedHashSet<>(16);
        Long modelId = getModelId();
        // No model gives an empty set, never null.
        if (modelId == null) {
            return numbers;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ITemplateModel template = getTemplateModel();
        Long datasetId = template == null || template.getTemplateBaseInfo() == null ? null
                : template.getTemplateBaseInfo().getDatasetID();
        // A data set id of 0 counts as none, so the model's full dimension list is used.
        List<Dimension> dimensions = datasetId != null && datasetId != 0L ? modelCache.getDimensionList(datasetId)
                : modelCache.getDimensionList();
        for (Dimension dimension : dimensions) {
            numbers.add(dimension.getNumber());
        }
        return numbers;
    }
}
