package kd.epm.eb.formplugin.template;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * Dimension setting form of a fixed template. It holds the template model being edited (passed in
 * as the custom parameter "templateModel" and kept in the page cache under the same key) and gives
 * {@link BgFixTemplateDimSettingVarPlugin} the dimension look-ups and F7 field building it needs.
 */
public class BgFixTemplateDimSettingPlugin extends AbstractFormPlugin implements ClickListener {

    protected static final String CACHE_TEMPLATE_MODEL = "templateModel";

    protected ITemplateModel templateModel;

    /**
     * The template model: the one already read, else the page cache's, else the custom parameter's.
     */
    public ITemplateModel getTemplateModel() {
        if (templateModel == null) {
            String json = getPageCache().get(CACHE_TEMPLATE_MODEL);
            if (json == null) {
                Object param = getView().getFormShowParameter().getCustomParam(CACHE_TEMPLATE_MODEL);
                json = param == null ? null : param.toString();
                if (json != null) {
                    getPageCache().put(CACHE_TEMPLATE_MODEL, json);
                }
            }
            if (json != null) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(json);
            }
        }
        return templateModel;
    }

    /**
     * Writes the template model (with the changes made on this form) back to the page cache.
     */
    public void cacheTemplateModel() {
        if (templateModel != null) {
            getPageCache().put(CACHE_TEMPLATE_MODEL, TemplateModelJSONUtil.toJSONString(templateModel));
        }
    }

    public Long getModelId() {
        ITemplateModel template = getTemplateModel();
        if (template != null && template.getModelId() != null) {
            return template.getModelId();
        }
        String cached = getPageCache().get("KEY_MODEL_ID");
        if (cached == null) {
            Object param = getView().getFormShowParameter().getCustomParam("modelId");
            cached = param == null ? null : param.toString();
        }
        return cached == null || "null".equals(cached) ? null : IDUtils.toLong(cached);
    }

    /**
     * The model's dimension of that number, with its id, name, sequence and member entity; null when the model
     * has none.
     */
    public IDimension getDimByNumber(String dimNumber) {
        Long modelId = getModelId();
        if (modelId == null || dimNumber == null) {
            return null;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        return new DefaultDimension(dimension.getId(), dimension.getName(), dimension.getNumber(),
                dimension.getSeq(), dimension.getMemberModel());
    }

    /**
     * Numbers of the dimensions the template can use: those of its data set when it has one, else the model's.
     */
    public Set<String> getDimNumbers() {
        Set<String> numbers = new LinkedHashSet<>(16);
        Long modelId = getModelId();
        if (modelId == null) {
            return numbers;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ITemplateModel template = getTemplateModel();
        Long datasetId = template == null || template.getTemplateBaseInfo() == null ? null
                : template.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = datasetId != null && datasetId != 0L ? modelCache.getDimensionList(datasetId)
                : modelCache.getDimensionList();
        for (Dimension dimension : dimensions) {
            numbers.add(dimension.getNumber());
        }
        return numbers;
    }

    /**
     * Adds one text field per F7 descriptor (key "sign", caption "name") to the container.
     */
    public void addF7Items(ContainerAp<?> container, List<Map<String, String>> items, boolean mustInput, boolean lock) {
        for (Map<String, String> item : items) {
            String key = item.get("sign");
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(key);
            fieldAp.setName(new LocaleString(item.get("name")));
            TextField field = new TextField();
            field.setKey(key);
            field.setMustInput(mustInput);
            fieldAp.setField(field);
            if (lock) {
                fieldAp.setLock("new,edit,view");
            }
            container.getItems().add(fieldAp);
        }
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getView().updateControlMetadata(key, metadata);
    }

    /**
     * Whether the key is the field key ("sign") of one of the F7 descriptors cached as "allPoint".
     */
    @SuppressWarnings("unchecked")
    public boolean checkControlKey(String key) {
        String allPoint = getPageCache().get("allPoint");
        if (key == null || allPoint == null) {
            return false;
        }
        for (Map<String, String> item : (List<Map<String, String>>) SerializationUtils.fromJsonString(allPoint, List.class)) {
            if (key.equals(item.get("sign"))) {
                return true;
            }
        }
        return false;
    }
}
