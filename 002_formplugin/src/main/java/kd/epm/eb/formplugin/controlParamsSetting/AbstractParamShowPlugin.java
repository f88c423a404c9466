/*
 * Loads and saves per-model parameter settings for one settings node, keeping one JSON row per
 * node and model in t_eb_param_setting. On new data the model field is preset from the user's last
 * selection, limited to the models the user may access, and the subclass's setDefaultValue fills
 * the fields from getParamSettings. Edits to any field other than the model set a dataChange flag
 * in the page cache. Switching the model while that flag is set takes a snapshot of the entity
 * before the change and asks whether to save it. The confirm callback then writes that snapshot
 * through saveData and clears the cached keys.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 参数设置界面插件基类，按体系加载与保存参数
 */
public abstract class AbstractParamShowPlugin extends AbstractBasePlugin {

    /**
     * Field key of the model selector; each subclass shown filters its model F7 on this key and
     * reads the chosen model from it.
     */
    protected static final String MODEL = "model";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts clean so the first model switch after opening does not prompt to save.
        getPageCache().put("dataChange", "false");
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
        // If the remembered model is not among those the user may access, another is taken from
        // the permitted set; an empty permitted set leaves the field blank and skips the defaults.
        if (IDUtils.isNotNull(modelId)) {
            Set<Long> permModelList = getPermModelList();
            if (permModelList.isEmpty()){
                return;
            }
            if (!permModelList.contains(modelId)){
                modelId = UserSelectServiceHelperNew.strMoedlChcea(permModelList);
            }
            this.getModel().setValue(MODEL, modelId);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationOutListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Only reached with a model set, so getParamSettings queries with a real model id.
        setDefaultValue();
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        String dataChange = getPageCache().get("dataChange");
        // The prompt only appears for a model switch after another field was edited, because
        // propertyChanged sets dataChange to "true" only for such edits.
        if (MODEL.equals(name) && StringUtils.equals("true",dataChange)) {
            Object oldModel = e.getChangeSet()[0].getOldValue();
            String needShowConfirmForModelChange = getPageCache().get("needShowConfirmForModelChange");
            // The needShowConfirmForModelChange flag stops a second prompt while one is pending,
            // and a null old model means a first selection with no edits to lose.
            if(StringUtils.isEmpty(needShowConfirmForModelChange) && oldModel != null){
                // The new model id is kept as a string so the callback can set it again; it may
                // arrive as a base data object or as a bare Long.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if(newValue != null){
                    if(newValue instanceof DynamicObject){
                        getPageCache().put("newModelValue",String.valueOf(((DynamicObject)newValue).getLong("id")) );
                    }else if(newValue instanceof Long){
                        getPageCache().put("newModelValue",String.valueOf(((Long)newValue)));
                    }
                }
                // This event runs before the value changes, so the serialized entity still holds
                // the old model and its edits; saveData later writes this snapshot, not the form's
                // current contents.
                IDataModel parameterModel = getView().getService(IDataModel.class);
                DynamicObject dataEntity = parameterModel.getDataEntity();
                getPageCache().put("oldDataEntity", SerializationUtils.serializeToBase64(dataEntity));
                getPageCache().put("needShowConfirmForModelChange","false");
                getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？", "EbParamSettingPlugin_31",
                                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("modelChangeConfirm", this));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            DynamicObject newModel = (DynamicObject)e.getChangeSet()[0].getNewValue();
            getPageCache().remove("needShowConfirmForModelChange");
            if(null == newModel){
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationOutListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 保存用户选中模型
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), newModel.getLong("id"));
        	// Defaults are loaded between beginInit and endInit so these writes count as
        	// initialization rather than user edits; updateView then refreshes the controls with
        	// them.
        	getModel().beginInit();
        	setDefaultValue();
        	getModel().endInit();
        	getView().updateView();
        }else{
        	// Any other field edit marks unsaved changes, which the next model switch will ask
        	// about.
        	getPageCache().put("dataChange", "true");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("modelChangeConfirm".equals(callBackId)) {
            //点击确定
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                // Yes saves the old model's snapshot first, then sets the model again from the
                // cached id; a missing id sets it to null.
                this.saveData();
                String newModelValue = getPageCache().get("newModelValue");
                Long newValue = null;
                if(StringUtils.isNotEmpty(newModelValue)){
                    newValue = Long.parseLong(newModelValue);
                }
                getModel().setValue(MODEL,newValue);
            }  else{
                //不保存，直接切换体系
                String newModelValue = getPageCache().get("newModelValue");
                Long newValue = null;
                if(StringUtils.isNotEmpty(newModelValue)){
                    newValue = Long.parseLong(newModelValue);
                }
                // For No the flag is set before setValue so a change event from it does not prompt
                // again, and dataChange is dropped because the edits are discarded.
                getPageCache().put("needShowConfirmForModelChange","false");
                getModel().setValue(MODEL,newValue);
                getPageCache().remove("dataChange");
            }
            // Both answers clear the pending flag, the target id and the snapshot so the next
            // switch starts fresh.
            getPageCache().remove("needShowConfirmForModelChange");
            getPageCache().remove("newModelValue");
            getPageCache().remove("oldDataEntity");
        }

    }

    /**
     * Writes the snapshot taken in beforePropertyChanged; with no snapshot there is nothing to
     * save. dataChange is reset before validation, so a failed check also clears the unsaved flag.
     */
    private void saveData() {
        String oldDataEntity = getPageCache().get("oldDataEntity");
        if(StringUtils.isEmpty(oldDataEntity)){
            return;
        }
        getPageCache().put("dataChange", "false");
        IFormView view = this.getView();
        DynamicObject dataEntity = (DynamicObject)SerializationUtils.deSerializeFromBase64(oldDataEntity);
        List<FieldTip> fieldKeys = getMustInputKey(dataEntity);
        if (fieldKeys.size()!=0) {
            // With blank required fields named A and B, the message is the model prompt followed
            // by “A”,“B”, and the trailing comma is then replaced by the full stop 。.
            StringBuilder errorDesc = new StringBuilder();
            errorDesc.append(ResManager.loadResFormat("体系%1保存失败，请按要求填写", "EbParamSettingPlugin_34", "epm-eb-formplugin", new Object[]{dataEntity.getDynamicObject(MODEL).getString("shownumber")}));
            for (FieldTip fieldKey : fieldKeys) {
                String paramKey = fieldKey.getFieldKey();
                String paramName = dataEntity.getDataEntityType().getProperties().get(paramKey).getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”").append(",");
            }
            errorDesc.setCharAt(errorDesc.length() - 1, '。');
            getView().showTipNotification(errorDesc.toString());
            return;
        }
        long modelId = dataEntity.getDynamicObject(MODEL).getLong("id");
        // Here the node id comes from this form's own nodeid custom parameter, whereas getNodeId
        // reads it from a sibling view through the parent; Long.valueOf needs a numeric string.
        String nodeId = (String)view.getFormShowParameter().getCustomParam("nodeid");
        boolean isExist = false;
        // Only whether a row exists is checked; that decides between update and insert below, both
        // keyed by node and model.
        String querySql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[] { Long.valueOf(nodeId), Long.valueOf(modelId) });
        try {
            if ((ds != null) && (ds.hasNext())) {
                isExist = true;
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // The whole entity is stored as JSON, and subclasses read fields back from it by key in
        // setDefaultValue.
        String jsonString = SerializationUtils.toJsonString(dataEntity);
        Date date = new Date();
        String sql;
        Object[] params;
        if (isExist) {
            sql = "update t_eb_param_setting set fparams = ?, fmodifydate = ? where fnodeid = ? and fmodelid = ?";
            params = new Object[] { jsonString, date, Long.valueOf(nodeId), Long.valueOf(modelId) };
        } else {
            sql = "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams, fcreatedate, fmodifydate) values (?,?,?,?,?,?)";
            // A new row gets a globally generated id and the same create and modify date.
            params = new Object[] { Long.valueOf(DBServiceHelper.genGlobalLongId()), Long.valueOf(nodeId), Long.valueOf(modelId), jsonString, date, date };
        }
        boolean result = DB.execute(BgBaseConstant.epm, sql, params);
        if (result) {
            // Only the rule parameter form clears the audit cache for this model's number; the
            // lock cache is reloaded for every form.
            if ("eb_rule_param".equals(view.getFormShowParameter().getFormId())) {
                OlapDataAuditService.getInstance().clearCache(dataEntity.getDynamicObject(MODEL).getString("shownumber"));
            }
            BgLockCacheServiceHelper.reloadCacheByParam(dataEntity);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EbParamSettingPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Collects an error tip for each required field or base data field whose value is blank;
     * boolean fields are skipped even when marked required. An empty list means the entity passes.
     */
    private List<FieldTip> getMustInputKey(DynamicObject dataEntity) {
        IDataEntityType type = dataEntity.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();
        List<FieldTip> keys = new ArrayList(props.size());
        for (IDataEntityProperty prop : props) {
            if (!(prop instanceof BooleanProp)) {
                if ((prop instanceof FieldProp)) {
                    FieldProp fieldProp = (FieldProp)prop;
                    if ((fieldProp.isMustInput()) && (kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(fieldProp.getName()))))
                    {
                        keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldProp.getName(),
                                new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                    }
                } else if ((prop instanceof BasedataProp)) {
                    BasedataProp basedataProp = (BasedataProp)prop;
                    if ((basedataProp.isMustInput()) && (kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(basedataProp.getName()))))
                    {
                        keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, basedataProp.getName(),
                                new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                    }
                }
            }
        }
        return keys;
    }

    /**
     * 设置默认值
     */
    protected abstract void setDefaultValue();

    /**
     * Returns the stored JSON for the current node and model, or an empty string when no row
     * matches; if several rows match, the last one read wins. With no model or node found, ids of
     * 0 are queried.
     */
    protected String getParamSettings() {
        Long modelId = getModelId();
        Long nodeId = getNodeId();
        String paramJson = "";
        String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        
        DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql, new Object[] {nodeId, modelId});
        try {
			while (ds != null &&ds.hasNext()) {
				Row row = ds.next();
				paramJson = row.getString("fparams");
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
        return paramJson;
    }

    /**
     * 获取模型id
     */
    @Override
    public Long getModelId() {
        // Returns 0 rather than null when no model is chosen, which callers test with == 0.
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * 获取节点id
     */
    protected Long getNodeId() {
        Long nodeId = 0L;
        // Without a parent view the node is unknown and 0 is returned.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return nodeId;
        }
        IPageCache pageCache = parentView.getPageCache();
        // The parent's page cache holds the page id of the settings view under settingPageCache,
        // and that view's nodeid parameter names the node; if the view is not found, 0 is
        // returned.
        IFormView parameterView = parentView.getViewNoPlugin(pageCache.get("settingPageCache"));
        if (parameterView != null){
            String nodeIdStr = (String) parameterView.getFormShowParameter().getCustomParam("nodeid");
            nodeId = Long.valueOf(nodeIdStr);
        }
        return nodeId;
    }

    /**
     * Models the user may access under the budget base application type; the bgm subclasses
     * override this with their own type.
     */
    public Set<Long> getPermModelList(){
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGBD);
    }

}
