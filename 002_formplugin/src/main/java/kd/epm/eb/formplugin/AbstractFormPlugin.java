package kd.epm.eb.formplugin;

import java.util.Set;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Base of the product's form plugins: the model the form works on, its cache, the current user,
 * the form's application and entity, and the form's custom parameters. It hears the cell clicks of
 * the grids it registers itself on (nothing unless the form overrides cellClick).
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements kd.bos.form.control.events.CellClickListener,
        kd.epm.eb.common.permission.EBPermission {

    /**
     * Page cache key, and custom parameter, holding the id of the form's model.
     */
    private static final String MODEL_ID_KEY = "KEY_MODEL_ID";

    /**
     * Kept as the text "true" or "false". isNewEbForm compares text, so a Boolean true put here by
     * other code also counts.
     */
    private static final String NEW_EB_FORM_KEY = "newEbForm";

    private static final String SPECIAL_APP_KEY = "app_special";

    /**
     * The form's model: the id cached in the page under KEY_MODEL_ID, else the KEY_MODEL_ID custom
     * parameter the form was opened with; 0 when neither holds one.
     */
    public Long getModelId() {
        // A model id in the page cache wins over the one the form was opened with. Changing the
        // cached id therefore moves the form, and its model cache, to another model.
        String cached = getPageCache().get(MODEL_ID_KEY);
        if (StringUtils.isNotEmpty(cached)) {
            return IDUtils.toLong(cached);
        }
        return IDUtils.toLong(getFormCustomParam(MODEL_ID_KEY));
    }

    /**
     * The structure cache of the form's model.
     */
    public IModelCacheHelper getIModelCacheHelper() {
        // Resolved on every call, so it follows the current getModelId, including 0 when the form
        // has no model.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * The application the form was opened in.
     */
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /**
     * The form's entity.
     */
    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /**
     * A custom parameter the form was opened with, or null.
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
     * Whether the form was opened as a form of the new budgeting (custom parameter newEbForm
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
        // When a property is given but the value is not a DynamicObject (a plain text or number
        // field), the raw value is returned, not null.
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
     * Whether the form checks, before it opens, that the model it is opened on (custom parameter
     * KEY_MODEL_ID) is still there; by default it does, and forms that need no model say no.
     */
    public boolean isCheckModel() {
        return true;
    }

    /**
     * Stops the opening of a form that checks its model when the model it is opened on no longer exists.
     */
    @Override
    public void preOpenForm(kd.bos.form.events.PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (!isCheckModel()) {
            return;
        }
        // Only the opening parameter is checked, not the page cache. A form opened without a model
        // id (0) opens unchecked.
        Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam(MODEL_ID_KEY));
        // One existence query per opening of a form that checks its model.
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
            // Whitespace-only text is not empty here; only isEmptyStr trims.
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
        // Any other value, a number 0 or a Boolean false included, counts as filled.
        return false;
    }

    /**
     * Whether the id is empty: null or 0.
     */
    public boolean isEmpty(Long id) {
        // Overloads are chosen at compile time. A Long typed as Long gets here, so 0L is empty;
        // the same Long held in an Object variable goes to isEmpty(Object), where 0L is not empty.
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
        // Written into the view's own show parameter, so later isNewEbForm calls in this view
        // follow it.
        getView().getFormShowParameter().setCustomParam(NEW_EB_FORM_KEY, String.valueOf(newEbForm));
    }

    /**
     * Whether the form was opened for a special application (custom parameter app_special).
     */
    protected boolean existSpecialParam() {
        // Only the presence of the parameter counts; its value is not looked at.
        return getFormCustomParam(SPECIAL_APP_KEY) != null;
    }

    /**
     * Passes the special application this form was opened for on to the form to be opened.
     */
    protected void addSpecialParam(FormShowParameter showParameter) {
        Object specialApp = getFormCustomParam(SPECIAL_APP_KEY);
        if (specialApp != null) {
            // Copied only when present, so the opened form's existSpecialParam answers the same as
            // this one.
            showParameter.setCustomParam(SPECIAL_APP_KEY, specialApp);
        }
    }

    /**
     * After the model field changed: a form of the new budgeting stays one only while the chosen
     * model is a model of the new budgeting (report type of BG).
     */
    protected void dealModelChanged4Bg(PropertyChangedArgs e) {
        // Expects a change set with at least one entry, and reads only the first. An empty change
        // set throws ArrayIndexOutOfBoundsException.
        Object model = e.getChangeSet()[0].getNewValue();
        Long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : IDUtils.toLong(model);
        // A cleared model field leaves the mark as it was.
        if (IDUtils.isNull(modelId)) {
            return;
        }
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        // A model id with no model row marks the form as not of the new budgeting.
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
        IDataEntityProperty property = getModel().getProperty(key);
        // Base data fields go to setBgDefaultFieldVal, which checks isNewEbForm itself. Other
        // fields only have their visibility set, and only on new-budgeting forms. On other forms
        // nothing changes.
        if (property instanceof BasedataProp) {
            setBgDefaultFieldVal(((BasedataProp) property).getBaseEntityId(), key, visible);
        } else if (isNewEbForm()) {
            getView().setVisible(visible, key);
        }
    }

    /**
     * The field holding the form's model.
     */
    public String getModelFieldKey() {
        // Forms whose model field has another key override this. Returning null makes the defaults
        // use getModelId.
        return "model";
    }

    /**
     * The business model (dataset) field that a form of the new budgeting fills with its model's
     * default one; none unless the form names one.
     */
    public String getBizModelKey() {
        return null;
    }

    /**
     * The business control range field that a form of the new budgeting fills with its model's
     * default one; none unless the form names one.
     */
    public String getBizCtrlRangeKey() {
        return null;
    }

    /**
     * Whether filling in the defaults fires the fields' change events.
     */
    public boolean triggerPropChange() {
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the data is bound, so defaults go only into fields that are still empty once
        // binding is done. It runs on every bind.
        setBgDefaultField();
    }

    /**
     * On a form of the new budgeting, fills the business model and business control range fields
     * the form names with its model's default ones, hides them, then calls afterSetBgDefaultField.
     */
    public void setBgDefaultField() {
        if (!isNewEbForm()) {
            return;
        }
        // Null keys are skipped. If both getters name the same key, the second pass finds the
        // field filled and only hides it again.
        for (String key : new String[]{getBizModelKey(), getBizCtrlRangeKey()}) {
            if (key != null && getModel().getProperty(key) instanceof BasedataProp) {
                // These fields are always hidden; forms that want them shown do so in
                // afterSetBgDefaultField.
                setBgDefaultFieldVal(((BasedataProp) getModel().getProperty(key)).getBaseEntityId(), key, false);
            }
        }
        afterSetBgDefaultField();
    }

    /**
     * Called after a form of the new budgeting got its default fields; forms fill or hide their own
     * fields here.
     */
    public void afterSetBgDefaultField() {
    }

    /**
     * On a form of the new budgeting, fills the field (when empty) with the default record (number
     * "default") of the entity for the form's model, and shows or hides it.
     */
    protected void setBgDefaultFieldVal(String entity, String key, boolean visible) {
        // An unknown key is ignored without touching its visibility.
        if (!isNewEbForm() || getModel().getProperty(key) == null) {
            return;
        }
        Object current = getModel().getValue(key);
        // A value the user or the binding already set is kept. An empty multi-value field arrives
        // as an empty collection.
        if (current == null || (current instanceof java.util.Collection && ((java.util.Collection<?>) current).isEmpty())) {
            DynamicObject def = NewEbAppUtil.getDefaultObj(entity, getBgFormModelId());
            if (def != null) {
                // A multi base data field takes an array of ids; a single one takes the id itself.
                Object value = getModel().getProperty(key) instanceof MulBasedataProp ? new Object[]{def.getLong("id")} : def.getLong("id");
                if (triggerPropChange()) {
                    getModel().setValue(key, value);
                } else {
                    // Set inside beginInit/endInit so that no change events fire, as
                    // triggerPropChange returning false asks.
                    getModel().beginInit();
                    getModel().setValue(key, value);
                    getModel().endInit();
                }
            }
        }
        // Visibility is applied even when the field was already filled or the model has no default
        // record.
        getView().setVisible(visible, key);
    }

    private Long getBgFormModelId() {
        String modelKey = getModelFieldKey();
        // The model chosen in the form's model field wins. The page or opening model is used only
        // when that field is absent or empty.
        if (modelKey != null && getModel().getProperty(modelKey) != null) {
            Object model = getModel().getValue(modelKey);
            Long id = model instanceof DynamicObject ? Long.valueOf(((DynamicObject) model).getLong("id")) : IDUtils.toLong(model);
            if (IDUtils.isNotNull(id)) {
                return id;
            }
        }
        return getModelId();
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

    public void writeSuccessLog(String opName, String objNumber) {
        // %1 takes the object number and %2 the operation name. Same key scheme in writeFailLog.
        writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractFormPlugin_0", "epm-eb-formplugin", new Object[] { objNumber, opName }));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractFormPlugin_1", "epm-eb-formplugin", new Object[] { objNumber, opName }));
    }

    /**
     * The dimension a member field picks from: the preset dimension whose member tree the field's
     * base data is; null for other fields. Forms with other member fields override it.
     */
    public String getCurrentDimNumber(String controlKey) {
        IDataEntityProperty property = getModel().getProperty(controlKey);
        if (!(property instanceof BasedataProp)) {
            return null;
        }
        // Only fields whose base data is the member tree of a preset dimension get a number. Any
        // other field yields null.
        SysDimensionEnum dimension = SysDimensionEnum.getEnumByTreeNumber(((BasedataProp) property).getBaseEntityId());
        return dimension == null ? null : dimension.getNumber();
    }

    /**
     * Opens the product's member picker instead of the platform's list for a member field: the
     * dimension getCurrentDimNumber names for the field, on the form's model, limited to the
     * business model when one is given; single or multiple choice as the field holds.
     */
    public void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
        String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
        Long modelId = getModelId();
        // Without a dimension or a model the event is left untouched.
        if (dimNumber == null || IDUtils.isNull(modelId)) {
            return;
        }
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        // Single or multiple choice follows the field type here. In switchF7 it follows the tree
        // parameter instead.
        MemberF7Parameter f7Param = evt.getProperty() instanceof MulBasedataProp
                ? NewF7Utils.multipleF7(modelId, dimension) : NewF7Utils.singleF7(modelId, dimension);
        if (IDUtils.isNotNull(busModelId)) {
            f7Param.setBusModelId(busModelId);
        }
        NewF7Utils.openF7(evt, f7Param);
    }

    /**
     * Opens the member F7 of the field's dimension with a left-tree setting: single or multiple
     * choice, the datasets, whether the tree is kept (not cut to the choices), the selectable
     * member numbers and whether decomposed members show.
     */
    public void switchF7(BeforeF7SelectEvent evt, Long busModelId, kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter treeParam) {
        String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
        Long modelId = getModelId();
        if (dimNumber == null || IDUtils.isNull(modelId)) {
            return;
        }
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        MemberF7Parameter f7Param = treeParam.isMultiple() ? NewF7Utils.multipleF7(modelId, dimension)
                : NewF7Utils.singleF7(modelId, dimension);
        if (IDUtils.isNotNull(busModelId)) {
            f7Param.setBusModelId(busModelId);
        }
        // A null or empty dataset list sets no dataset limit.
        if (treeParam.getDataSetIds() != null && !treeParam.getDataSetIds().isEmpty()) {
            f7Param.setDatasetIds(treeParam.getDataSetIds());
        }
        // Both setters take the opposite of the tree parameter's flags. keepTree true means no
        // cutting; queryDecompose true means decomposed members are shown.
        f7Param.setCutTree(!treeParam.isKeepTree());
        f7Param.setHideDecompose(!treeParam.isQueryDecompose());
        if (treeParam.getOptionalNumber() != null) {
            // Member numbers are turned into ids through the cache of the form's model.
            f7Param.setSelectRangeIds(NewF7Utils.transMemberNumber(dimNumber, treeParam.getOptionalNumber(), getIModelCacheHelper()));
        }
        NewF7Utils.openF7(evt, f7Param);
    }

    /** Keeps the value in the page cache under the key, as JSON. */
    protected <T> void putCache(String key, T t) {
        // The value must be serializable by SerializationUtils. It replaces any earlier value
        // under the key.
        getPageCache().put(key, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(t));
    }

    /** The value kept by {@link #putCache(String, Object)} under the key; a new instance of the type when none is kept. */
    protected <T> T getCache(String key, Class<?> valueType) {
        String content = getPageCache().get(key);
        if (content != null) {
            // The cast to T is unchecked. A valueType that does not match the caller's T fails
            // with ClassCastException at the caller, not here.
            return (T) kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(content, valueType);
        }
        return kd.bos.dataentity.TypesContainer.createInstance(valueType);
    }

    /**
     * Whether the current user may use the member function (the permission key of the action, e.g.
     * "manage_box", or an action such as "new") on the member of the dimension in the form's model: a
     * model manager may on every member, anyone else needs the manage permission of that member.
     */
    public boolean checkDimPermission(String functionKey, String dimNumber, String memberNumber) {
        Long modelId = getModelId();
        // Missing model, dimension or member denies the function.
        if (IDUtils.isNull(modelId) || dimNumber == null || memberNumber == null) {
            return false;
        }
        Long userId = getUserId();
        // A model manager is let through before any cache lookup, so unknown members pass for
        // them.
        if (kd.epm.eb.model.permission.MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return true;
        }
        IModelCacheHelper cache = getIModelCacheHelper();
        kd.epm.eb.common.cache.impl.Dimension dimension = cache.getDimension(dimNumber);
        kd.epm.eb.common.cache.impl.Member member = cache.getMember(dimNumber, memberNumber);
        // A dimension or member not in the model cache denies the function.
        if (dimension == null || member == null) {
            return false;
        }
        if (kd.epm.eb.common.permission.enums.DimMembPermType.READ.getBoxKey().equals(functionKey)) {
            // a read-only function needs the read permission of the member, not its management
            Set<Long> readable = kd.epm.eb.common.cache.DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, 0L, true);
            // A null set lets the member through; otherwise the member's id must be in it.
            return readable == null || readable.contains(member.getId());
        }
        return kd.epm.eb.common.cache.DimMembPermHelper.hasManagerPerm(member.getId(), dimension.getId(), userId, modelId);
    }
}
