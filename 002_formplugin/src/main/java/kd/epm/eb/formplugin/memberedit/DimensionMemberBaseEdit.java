package kd.epm.eb.formplugin.memberedit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

/**
 * Base of the edit forms of one dimension's members (the member tree entity given by
 * getTreeModelType). The form is opened by the dimension manager with the custom parameters
 * "model", "dimensionId", "dimensionNumber" and, for a new member, "id" (the selected parent) and
 * "addcontinue". A new member gets its model, dimension and parent here; the parent F7 offers the
 * members of the same model and dimension; "save and new" keeps the values of the saved member for
 * the next one (setContinueAddDefaultValue).
 */
public abstract class DimensionMemberBaseEdit extends MainSubAbstractFormPlugin implements BeforeF7SelectListener {

    protected static final String PARENT = "parent";
    protected static final String MODEL = "model";
    protected static final String DIMENSION = "dimension";

    /** Page cache key of the values the next member of a "save and new" starts with. */
    private static final String CONTINUE_ADD_CACHE = "continueAddValues";

    /** The fields of a saved member that the next member of a "save and new" takes over. */
    private static final String[] CONTINUE_ADD_FIELDS = {PARENT, "storagetype", "aggoprt", "datatype"};

    /** The entity of the dimension's member tree, e.g. epm_yearmembertree. */
    protected abstract String getTreeModelType();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, PARENT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initbefore();
    }

    /**
     * Fills a new member: its model and dimension from the parameters, its parent (the member
     * selected in the dimension manager), and, after a "save and new", the kept values of the saved
     * member.
     */
    protected void initbefore() {
        IDataModel model = getModel();
        Long modelId = getModelId();
        if (IDUtils.isNotNull(modelId)) {
            // Caching the model id lets getModelId read it first on later requests, before the
            // "model" parameter or the model field.
            getPageCache().put(MODEL, modelId.toString());
            // Only entities that declare the field get a value. The same check guards dimension
            // and parent below.
            if (model.getProperty(MODEL) != null) {
                model.setValue(MODEL, modelId);
            }
        }
        Long dimensionId = getDimensionId();
        if (IDUtils.isNotNull(dimensionId) && model.getProperty(DIMENSION) != null) {
            model.setValue(DIMENSION, dimensionId);
        }
        Long parentId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("id"));
        if (IDUtils.isNotNull(parentId) && model.getProperty(PARENT) != null) {
            model.setValue(PARENT, parentId);
        }
        String kept = getPageCache().get(CONTINUE_ADD_CACHE);
        if (kept != null) {
            // The kept values are removed before they are applied, so they fill only the one
            // member created right after a "save and new". A later plain new member starts without
            // them.
            getPageCache().remove(CONTINUE_ADD_CACHE);
            Map<String, Object> temp = SerializationUtils.fromJsonString(kept, Map.class);
            setContinueAddDefaultValue(temp);
        }
        // The defaults filled here are marked as unchanged data, so they do not count as user
        // edits.
        model.setDataChanged(false);
    }

    /**
     * Fills the next member of a "save and new" from the values of the saved one (field key to value,
     * base data as ids): the same parent, storage type and aggregation.
     */
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        for (String key : new String[]{PARENT, "storagetype", "aggoprt"}) {
            if (temp.get(key) != null && getModel().getProperty(key) != null) {
                getModel().setValue(key, temp.get(key));
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Long modelId = getModelId();
        if (IDUtils.isNotNull(modelId)) {
            getPageCache().put(MODEL, modelId.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // This runs only after a successful "save and new". A failed save leaves the form and the
        // cache as they were.
        if ("saveandnew".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            Map<String, Object> temp = new HashMap<>(8);
            for (String key : CONTINUE_ADD_FIELDS) {
                if (getModel().getProperty(key) == null) {
                    continue;
                }
                Object value = getModel().getValue(key);
                // Base data fields are kept as their id so the map survives the JSON round trip.
                // setValue later takes the id back.
                temp.put(key, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            // createNewData runs afterCreateNewData, and its initbefore reads this cache. So the
            // values must be put before the new data is created.
            getPageCache().put(CONTINUE_ADD_CACHE, SerializationUtils.toJsonString(temp));
            getModel().createNewData();
            getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the parent field is narrowed, and only when the F7 opens as a list, because
        // setParentFilter casts to ListShowParameter.
        if (PARENT.equals(evt.getProperty().getName()) && evt.getFormShowParameter() instanceof ListShowParameter) {
            setParentFilter(evt);
        }
    }

    /**
     * Limits the parent F7 to the members of the form's model and dimension; forms narrow it further.
     */
    protected void setParentFilter(BeforeF7SelectEvent evt) {
        setParentFilter(((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters());
    }

    protected void setParentFilter(List<QFilter> qFilters) {
        qFilters.add(new QFilter(MODEL, "=", getModelId()));
        Long dimensionId = getDimensionId();
        // Without a known dimension, the parent F7 offers members of every dimension of the model.
        if (IDUtils.isNotNull(dimensionId)) {
            qFilters.add(new QFilter(DIMENSION, "=", dimensionId));
        }
    }

    /**
     * The dimension a member control picks from: the form's dimension for the parent field.
     */
    public String getCurrentDimNumber(String controlKey) {
        if (!PARENT.equals(controlKey)) {
            return null;
        }
        Object number = getView().getFormShowParameter().getCustomParam("dimensionNumber");
        // The "dimensionNumber" parameter wins over the dimension field.
        if (number != null) {
            return number.toString();
        }
        DynamicObject dimension = getModel().getProperty(DIMENSION) == null ? null : (DynamicObject) getModel().getValue(DIMENSION);
        return dimension == null ? null : dimension.getString("number");
    }

    /**
     * The member's model: the one cached for the page, else the "model" parameter, else the model
     * field.
     */
    @Override
    public Long getModelId() {
        // Sources in order: page cache, "model" parameter, model field. The first non-null id is
        // used.
        Long modelId = IDUtils.toLong(getPageCache().get(MODEL));
        if (IDUtils.isNull(modelId)) {
            modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam(MODEL));
        }
        if (IDUtils.isNull(modelId) && getModel().getProperty(MODEL) != null) {
            Object model = getModel().getValue(MODEL);
            // A base data field yields a DynamicObject; any other value is converted by
            // IDUtils.toLong.
            modelId = model instanceof DynamicObject ? Long.valueOf(((DynamicObject) model).getLong("id")) : IDUtils.toLong(model);
        }
        return modelId;
    }

    /**
     * The member's dimension: the "dimensionId" parameter, else the dimension field.
     */
    public Long getDimensionId() {
        Long dimensionId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
        if (IDUtils.isNull(dimensionId) && getModel().getProperty(DIMENSION) != null) {
            Object dimension = getModel().getValue(DIMENSION);
            dimensionId = dimension instanceof DynamicObject ? Long.valueOf(((DynamicObject) dimension).getLong("id")) : IDUtils.toLong(dimension);
        }
        return dimensionId;
    }

    /** Whether the member's model is a model of the old budgeting application (EB). */
    protected boolean isEB() {
        return ApplicationTypeEnum.EB.getIndex().equals(getModelReportType());
    }

    /** Whether the member's model is a model of the budget management application (BGMD). */
    protected boolean isBGMD() {
        return ApplicationTypeEnum.BGMD.getIndex().equals(getModelReportType());
    }

    private String getModelReportType() {
        Long modelId = getModelId();
        // With no model id this gives null, so isEB and isBGMD are both false.
        return IDUtils.isNull(modelId) ? null : getIModelCacheHelper().getModelobj().getReportType();
    }
}
