/*
 * Shows and saves two switches, adjust and redistribute, kept in one "reduce_occupation_budget"
 * record for each pair of model and business model. On creation it restores the user's last EB
 * selection and loads that record. Changing the model or business model saves the new selection
 * and reloads the record. The save button writes the record and then reloads it. Load and save
 * both look the record up by the two ids read from the form, where 0 means the field is empty. The
 * business model picker is limited to the chosen model, and its field is shown only for models
 * whose report type is the BGMD index.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class ControlParamsSetttingPlugin extends AbstractListPlugin implements  BeforeF7SelectListener {

    private static final String MODEL = "model";
    private static final String BUSSINESS_MODEL = "bussiness_model";
    private static final String SAVE_BTN = "save_btn";
    private static final String REFRESH_BTN = "refresh_btn";

    private static final String TOOL_BAR = "toolbarap";

    /**
     * Keys of the two checkboxes and two labels that loadReduceOccupationBudget fills from the
     * stored record.
     */
    private static final String ADJUST_CHECKBOX = "adjust_checkbox";
    private static final String REDISTRIBUTE_CHECKBOX = "redistribute_checkbox";
    private static final String ADJUST_MODIFIER = "adjust_modifier";
    private static final String ADJUST_MODIFYTIME = "adjust_modifytime";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar clicks must be registered so that itemClick receives the save and refresh
        // buttons.
        addItemClickListeners(TOOL_BAR);

        // Both pickers route to beforeF7Select so their lists can be filtered; each control is
        // null-checked because the form may not contain it.
        BasedataEdit dataEdit = (BasedataEdit)this.getControl(MODEL);
        if(dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        dataEdit = (BasedataEdit)this.getControl(BUSSINESS_MODEL);
        if(dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Only the EB application type is passed, so the restored selection is the one saved for
        // EB.
        List<String> appTypes = new ArrayList<>();
        appTypes.add(ApplicationTypeEnum.EB.getIndex());

        // With no stored selection the user only gets a tip, and no record is loaded.
        DynamicObject userSelect = UserSelectServiceHelperNew.getUserSelect(this.getView(), appTypes);
        if (userSelect != null) {
            getModel().setValue(MODEL, userSelect.getString("model"));
            getModel().setValue(BUSSINESS_MODEL,userSelect.getString("bizmodel"));

            // The stored model id drives visibility; an id of 0 only shows the "choose a model
            // first" tip.
            setBizModelVisible(userSelect.getLong("model"));
            loadAllCards();
            // This runs after setBizModelVisible, so on creation the business model field always
            // ends up hidden whatever the model's report type.
            this.getView().setVisible(false, new String[] { BUSSINESS_MODEL });
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ControlVersionListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * With model id 0 it shows a tip and leaves visibility unchanged; otherwise the field is
     * visible exactly when the cached model's report type equals the BGMD index.
     */
    private void setBizModelVisible(long modelId){
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ControlParamsSetttingPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        this.getView().setVisible(ApplicationTypeEnum.BGMD.getIndex().equals(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType())
                        ,BUSSINESS_MODEL);
    }

    /**
     * 加载腾挪占用预算启用开关
     * @param modelId
     * @param bussinessModelId
     */
    private void loadReduceOccupationBudget(long modelId,long bussinessModelId){
        // Both ids are matched, so an empty business model looks up the record saved with business
        // model 0, which is the same key saveReduceOccupationBudget writes.
        QFilter qfs=new QFilter("model","=",modelId);
        qfs.and(new QFilter("bussinessmodel","=",bussinessModelId));
        String selectFields="id,model,bussinessmodel,modifier,modifytime,reduce_adjust,reduce_redistribute";
        DynamicObject obj=BusinessDataServiceHelper.loadSingle("reduce_occupation_budget",selectFields,qfs.toArray());
        if(obj!=null){
            Label modifier=(Label)getControl(ADJUST_MODIFIER);
            if(modifier!=null){
                modifier.setText(obj.getString("modifier.name"));
            }

            Label modifyTime=(Label)getControl(ADJUST_MODIFYTIME);
            if(modifyTime!=null){
                // A null modify time leaves the label holding its previous text.
                Date date=obj.getDate("modifytime");
                if(date!=null){
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    modifyTime.setText(sdf.format(date));
                }
            }

            getModel().setValue(ADJUST_CHECKBOX,obj.getBoolean("reduce_adjust"));
            getModel().setValue(REDISTRIBUTE_CHECKBOX,obj.getBoolean("reduce_redistribute"));
        }else{
            Label modifier=(Label)getControl(ADJUST_MODIFIER);
            if(modifier!=null){
                modifier.setText("");
            }
            Label modifyTime=(Label)getControl(ADJUST_MODIFYTIME);
            if(modifyTime!=null){
                modifyTime.setText("");
            }
            getModel().setValue(ADJUST_CHECKBOX,false);
            getModel().setValue(REDISTRIBUTE_CHECKBOX,false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        // The model picker gets a report type = EB filter and is then passed to
        // PluginUtils.setModelByManager; the business model picker is narrowed by
        // setBusModelQFilters.
        switch (key) {
            case MODEL :
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("reporttype", "=",ApplicationTypeEnum.EB.getIndex()));
                PluginUtils.setModelByManager(e, filters, getView());
                break;

            case BUSSINESS_MODEL:
                setBusModelQFilters(e);
                break;

            default:
                break;
        }
    }

    /**
     * Without a model it shows a tip and cancels the picker. Otherwise it clears any filters
     * already on the list and keeps only model = current id.
     */
    private void setBusModelQFilters(BeforeF7SelectEvent e) {
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ControlParamsSetttingPlugin_0", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
        qFilterList.clear();
        qFilterList.add(new QFilter("model", "=", modelId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        switch (key) {
            // Reloading after the save refreshes the modifier and time labels from the stored
            // record.
            case SAVE_BTN :
                saveAllCards();
                loadAllCards();
                break;

            case REFRESH_BTN:
                loadAllCards();
                break;

            default:
                break;
        }
    }

    private void saveAllCards() {
        long modelId = this.getModelId();
        long bussinessModelId = this.getBussinessModelId();

        saveReduceOccupationBudget(modelId, bussinessModelId);

    }

    /**
     * Updates the existing record for the pair, or creates a new one that carries both ids; either
     * way the modifier, time and both flags are overwritten.
     */
    private void saveReduceOccupationBudget(long modelId,long bussinessModelId){
        QFilter qfs = new QFilter("model", "=", modelId);
        qfs.and(new QFilter("bussinessmodel", "=", bussinessModelId));

        String selectFields = "id,model,bussinessmodel,modifier,modifytime,reduce_adjust,reduce_redistribute";
        DynamicObject toSaveObj = BusinessDataServiceHelper.loadSingle("reduce_occupation_budget", selectFields, qfs.toArray());
        if (toSaveObj == null) {
            toSaveObj = BusinessDataServiceHelper.newDynamicObject("reduce_occupation_budget");
            toSaveObj.set("model", modelId);
            toSaveObj.set("bussinessmodel", bussinessModelId);
        }

        // The modifier is the current user and the time is the server's current time, which the
        // next load displays.
        toSaveObj.set("modifier", UserUtils.getUserId());
        toSaveObj.set("modifytime", TimeServiceHelper.now());
        toSaveObj.set("reduce_adjust",(Boolean)getModel().getValue(ADJUST_CHECKBOX));
        toSaveObj.set("reduce_redistribute",(Boolean)getModel().getValue(REDISTRIBUTE_CHECKBOX));

        // The success tip appears only when save returns a non-empty array; an empty result
        // produces no message.
        Object[] saveCounts = SaveServiceHelper.save(new DynamicObject[] { toSaveObj});
        if (saveCounts.length > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ControlParamsSetttingPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // These literal keys match the MODEL and BUSSINESS_MODEL constants.
        switch (name) {
            case "model":
                propChangeModel();
                break;

            case "bussiness_model":
                propChangeBizModel();
                break;

            default:
                break;
        }
    }

    /**
     * Requires a model. It stores the business model choice under this form's entity id and the
     * current application's index, then reloads the record for the new pair.
     */
    private void propChangeBizModel() {
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ControlParamsSetttingPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        UserSelectServiceHelperNew.saveUserSelectBizModel(modelId, this.getBussinessModelId(), this.getView().getEntityId(), ModelUtil.queryApp(this.getView()).getIndex());

        loadAllCards();
    }

    /**
     * There is no zero check here: with an empty model, setBizModelVisible shows the tip and
     * loadAllCards looks up model 0.
     */
    private void propChangeModel() {
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), this.getModelId());
        setBizModelVisible(this.getModelId());
        loadAllCards();

    }

    /**
     * 加载各个card的价值数据
     */
    private void loadAllCards() {
        long modelId = this.getModelId();
        long bussinessModelId = this.getBussinessModelId();

        loadReduceOccupationBudget(modelId, bussinessModelId);
    }

    /**
     * Returns 0 rather than null when the model field is empty; callers compare against 0.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if(model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Same 0 default as getModelId, so an unselected business model is stored and looked up as 0.
     */
    private Long getBussinessModelId() {
        Long id = 0L;
        DynamicObject bussinessModel = (DynamicObject) getModel().getValue(BUSSINESS_MODEL);
        if(bussinessModel != null) {
            id = bussinessModel.getLong("id");
        }
        return id;
    }



}
