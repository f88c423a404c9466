package kd.epm.eb.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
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
     * Kept as the text "true" or "false". isNewEbForm compares text.
     */
    private static final String NEW_EB_FORM_KEY = "newEbForm";

    private static final String SPECIAL_APP_KEY = "app_special";

    /**
     * The list's model: the id cached in the page under KEY_MODEL_ID, else the KEY_MODEL_ID custom
     * parameter the list was opened with; 0 when neither holds one.
     */
    public Long getModelId() {
        // A model id in the page cache wins over the one the list was opened with.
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
    public boolean isNewEbForm() {
        // A missing parameter becomes the text "null" and counts as false.
        return "true".equals(String.valueOf(getFormCustomParam(NEW_EB_FORM_KEY)));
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
    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Object control = getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * Whether the list checks, before it opens, that the model it is opened on (custom parameter
     * KEY_MODEL_ID) is still there; by default it does, and lists that need no model say no.
     */
    public boolean isCheckModel() {
        return true;
    }

    /**
     * Stops the opening of a list that checks its model when the model it is opened on no longer exists.
     */
    @Override
    public void preOpenForm(kd.bos.form.events.PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (!isCheckModel()) {
            return;
        }
        // Only the opening parameter is checked. A list opened without a model id (0) opens
        // unchecked.
        Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam(MODEL_ID_KEY));
        if (IDUtils.isNotNull(modelId) && !QueryServiceHelper.exists("epm_model", modelId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("体系不存在，请刷新后重试。", "AbstractFormPlugin_2", "epm-eb-formplugin"));
        }
    }

    /**
     * Whether the value is empty: null, an empty text, an empty collection, map or array, or a
     * multi-language text with no value in any language.
     */
    public boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        if (value instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    /**
     * Whether the id is empty: null or 0.
     */
    public boolean isEmpty(Long id) {
        // Only a Long-typed argument gets here. A Long held in an Object variable goes to
        // isEmpty(Object), where 0L is not empty.
        return id == null || id == 0L;
    }

    public boolean notEmpty(Object value) {
        return !isEmpty(value);
    }

    public boolean notEmpty(Long id) {
        return !isEmpty(id);
    }

    protected boolean isEmptyStr(String value) {
        // trim() drops leading and trailing characters up to U+0020, so "  " counts as empty.
        return value == null || value.trim().isEmpty();
    }

    protected boolean isNotEmptyColl(java.util.Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    /**
     * Marks the form as a form of the new budgeting (or not), so that isNewEbForm answers so.
     */
    protected void markNewEbForm(boolean newEbForm) {
        getView().getFormShowParameter().setCustomParam(NEW_EB_FORM_KEY, String.valueOf(newEbForm));
    }

    /**
     * Whether the form was opened for a special application (custom parameter app_special).
     */
    protected boolean existSpecialParam() {
        return getFormCustomParam(SPECIAL_APP_KEY) != null;
    }

    /**
     * Passes the special application this form was opened for on to the form to be opened.
     */
    protected void addSpecialParam(FormShowParameter showParameter) {
        Object specialApp = getFormCustomParam(SPECIAL_APP_KEY);
        if (specialApp != null) {
            showParameter.setCustomParam(SPECIAL_APP_KEY, specialApp);
        }
    }

    /**
     * After the model field changed: a form of the new budgeting stays one only while the chosen
     * model is a model of the new budgeting (report type of BG).
     */
    protected void dealModelChanged4Bg(PropertyChangedArgs e) {
        // Expects a change set with at least one entry, and reads only the first.
        Object model = e.getChangeSet()[0].getNewValue();
        Long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : IDUtils.toLong(model);
        if (IDUtils.isNull(modelId)) {
            return;
        }
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        // A model id with no model row marks the list as not of the new budgeting.
        markNewEbForm(row != null && ApplicationTypeEnum.BG.getIndex().equals(row.getString("reporttype")));
    }

    /**
     * On a form of the new budgeting, fills the business model field (or the dataset field) with
     * the default one of the form's model and shows or hides it.
     */
    protected void setBgDefaultBM(String key, boolean visible) {
        setBgDefault(key, visible);
    }

    /**
     * On a form of the new budgeting, fills the business control range field with the default one
     * of the form's model and shows or hides it.
     */
    protected void setBgDefaultBCR(String key, boolean visible) {
        setBgDefault(key, visible);
    }

    private void setBgDefault(String key, boolean visible) {
        // Unlike the form base, nothing happens on other lists, not even a visibility change.
        if (!isNewEbForm()) {
            return;
        }
        IDataEntityProperty property = getModel().getProperty(key);
        // With no model, the field is not filled but still gets its visibility set.
        if (property instanceof BasedataProp && IDUtils.isNotNull(getModelId())) {
            String entity = ((BasedataProp) property).getBaseEntityId();
            // Takes whichever record of the entity belongs to the model (queryOne, no number
            // filter), not a record numbered "default".
            DynamicObject def = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("model", "=", getModelId())});
            if (def != null) {
                // A multi base data field takes an array of ids; a single one takes the id itself.
                if (property instanceof MulBasedataProp) {
                    getModel().setValue(key, new Object[]{def.getLong("id")});
                } else {
                    // Set outside beginInit/endInit, so change events fire. A value already in the
                    // field is overwritten.
                    getModel().setValue(key, def.getLong("id"));
                }
            }
        }
        // Visibility is applied even when the model has no record of the entity.
        getView().setVisible(visible, key);
    }

    /**
     * 1 when the user holds the permission item of the form (entity) on the model, else 0.
     */
    public int checkItemPermission(Long userId, Long modelId, String appId, String entityId, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, "epm_model", modelId, appId, entityId, permItemId);
    }

    /**
     * Writes an operation log entry for the form's application and entity.
     */
    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    /**
     * Writes an operation log entry for the form's application under the given entity number.
     */
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription) {
        // For logs about another entity than the list's own, e.g. records opened from the list.
        OperationLogUtil.log(getBizAppId(), entityNumber, opName, opDescription);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractFormPlugin_0", "epm-eb-formplugin", new Object[] { objNumber, opName }));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractFormPlugin_1", "epm-eb-formplugin", new Object[] { objNumber, opName }));
    }

    /**
     * Leaves out of the list the columns the list names in {@link #addColumnKeysToHide(Set)}, and
     * on the new budgeting's forms also those in {@link #addColumnKeysToHide4NewEb(Set)}.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Set<String> colsToHide = new HashSet<>(16);
        addColumnKeysToHide(colsToHide);
        if (isNewEbForm()) {
            addColumnKeysToHide4NewEb(colsToHide);
        }
        // Nothing is removed when no subclass adds keys, or when the list has no columns.
        if (!colsToHide.isEmpty() && args.getListColumns() != null) {
            // Matches on list field keys. Keys that name no column are ignored.
            args.getListColumns().removeIf(column -> colsToHide.contains(column.getListFieldKey()));
        }
    }

    /** The list columns (list field keys) the list hides. */
    protected void addColumnKeysToHide(Set<String> colsToHide) {
    }

    /** The list columns the list hides on the new budgeting's forms. */
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
    }
}
