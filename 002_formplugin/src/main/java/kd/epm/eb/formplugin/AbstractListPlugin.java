package kd.epm.eb.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Base of the product's list plugins: the model the list works on, its cache, the current user,
 * the list's application and entity, and the list's custom parameters.
 */
public abstract class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin {

    /**
     * Page cache key, and custom parameter, holding the id of the list's model.
     */
    private static final String MODEL_ID_KEY = "KEY_MODEL_ID";

    /**
     * The list's model: the id cached in the page under KEY_MODEL_ID, else the KEY_MODEL_ID custom
     * parameter the list was opened with; 0 when neither holds one.
     */
    public Long getModelId() {
        String cached = getPageCache().get(MODEL_ID_KEY);
        if (StringUtils.isNotEmpty(cached)) {
            return IDUtils.toLong(cached);
        }
        return IDUtils.toLong(getFormCustomParam(MODEL_ID_KEY));
    }

    /**
     * The structure cache of the list's model.
     */
    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * The application the list was opened in.
     */
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /**
     * The list's entity.
     */
    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /**
     * A custom parameter the list was opened with, or null.
     */
    protected Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Same as getFormCustomParam.
     */
    protected Object getCustomFormParam(String key) {
        return getFormCustomParam(key);
    }

    /**
     * Whether the list was opened as a form of the new budgeting (custom parameter newEbForm
     * "true").
     */
    protected boolean isNewEbForm() {
        return "true".equals(String.valueOf(getFormCustomParam("newEbForm")));
    }

    /**
     * The value of a field; for a base data field with a property given, that property of the
     * referenced data (null when the field is empty).
     */
    protected Object getValue(String key, String property) {
        Object value = getModel().getValue(key);
        if (property != null && value instanceof DynamicObject) {
            return ((DynamicObject) value).get(property);
        }
        return value;
    }

    /**
     * Lets the listener hear the F7 openings of these base data fields; keys that are no base data
     * field are skipped.
     */
    protected void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Object control = getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }
}
