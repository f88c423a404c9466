/*
 * Adapts the model details home page for the budget manual app. Before the parent initializes, it
 * hides a panel and checks that the user can reach at least one model. It then restores the user's
 * last model into the model field, the KEY_MODEL_ID custom parameter and the name label. With no
 * reachable models, or no model at all, it stores 0, hides summary controls and prompts the user.
 * Model F7 lookups are filtered by PluginUtils, and changing the model saves the choice and reruns
 * the parent's setup. In this app, clicks are blocked until a model is chosen.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 应用首页-预算手册适配类
 */
public class BGMDHomePlugin extends ModelDetailsViewEditPlugin implements BeforeF7SelectListener {

    private static final String MODEL_KEY = "model";


    @Override
    public void afterCreateNewData(EventObject e) {
        initBgmdHome();
        super.afterCreateNewData(e);
        resetAppPageId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener is attached only when a model control is found on the form.
        BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL_KEY);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Template clicks need only a model in the field, while other clicks also need
        // KEY_MODEL_ID in the page cache to differ from "0"; failing either check shows a tip and
        // the parent never sees the click.
        if (isBgmd()) {
            if ("template".equals(source.getKey())) {
                Object obj = getModel().getValue(MODEL_KEY);
                if (obj == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                super.click(evt);
            } else {
                Object obj = getModel().getValue(MODEL_KEY);
                if (obj == null
                        || "0".equals(getPageCache().get("KEY_MODEL_ID"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                super.click(evt);
            }
        } else {
            super.click(evt);
        }
    }

    /**
     * 初始化预算手册体系
     */
    private void initBgmdHome() {
        getView().setVisible(false, "flexpanelap122");
        // Read before the app check so it serves as the fallback when no history model is found;
        // an absent parameter reads as 0.
        long modelId = getModelIdFromCustomParam();
        if (!isBgmd()) {
            return;
        }

        // An empty union of permitted, managed and role models stores 0, hides the summary
        // controls and skips the rest of setup.
        if (this.userPerModelSet().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("无可用体系，请先新建体系", "BGMDHomePlugin_1", "epm-eb-formplugin", new Object[]{}));
            setCustomModelParamValue(0L);
            getView().setVisible(false, "ldsum", "labeld", "dsum", "labelap42", "msum", "labelap421");
            return;
        }

        getView().setVisible(false, "imaged111", "labeld111", "imaged11", "labeld11");

        // A saved or cached model id takes precedence over the incoming parameter and fills the
        // field, the parameter and the name label.
        DynamicObject historyModel = userHistoryModel();
        if (historyModel != null) {
            modelId = historyModel.getLong("id");
            setCustomModelParamValue(modelId);
            getModel().setValue(MODEL_KEY, modelId);
            Label label = (Label) this.getControl("model_name");
            Model modelCache = ModelCacheContext.getOrCreate(modelId).getModelobj();
            if (label != null && modelCache != null) {
                label.setText(modelCache.getName());
            }
        } else if (modelId == 0L) {
            setCustomModelParamValue(0L);
            getView().setVisible(false, "ldsum");
            getView().setVisible(false, "labeld");
            getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[]{}));
        }
    }

    /**
     * 判断是否为预算手册
     */
    private boolean isBgmd() {
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
        return ApplicationTypeEnum.BGMD == applicationTypeEnum;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();

        if (MODEL_KEY.equals(key)) {
            PluginUtils.setModelFilter(event, this.getView());
        }
    }

    /**
     * 用户最后一次选过缓存的体系或者缓存体系
     */
    private DynamicObject userHistoryModel() {
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL_KEY, false);
        // Only an id that IDUtils treats as set leads to loading the full epm_model record;
        // otherwise the result is null.
        if (IDUtils.isNotNull(modelId)) {
            return BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        }
        return null;
    }

    /**
     * 将体系id写入页面自定义参数
     */
    private void setCustomModelParamValue(long modelId) {
        getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
    }

    private long getModelIdFromCustomParam() {
        // The cast expects a Long, as setCustomModelParamValue stores it; a missing value becomes
        // 0.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        return modelId == null ? 0 : modelId;
    }

    private void resetAppPageId() {
        getPageCache().put("appPageId", getView().getParentView().getPageId());
    }

    /**
     * 分角色后显示有权限或者管理中的体系
     */
    private Set<Long> userPerModelSet() {
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        // The permission set returned here is also the result, and the managed and role model ids
        // are added into it.
        Set<Long> userPerModelSet = FunPermissionHelper.getEffectiveByPermModel(getView().getEntityId(), application);
        Set<Long> manageModelids = MemberPermHelper.getLimitedModelListByUser();
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application);
        userPerModelSet.addAll(manageModelids);
        userPerModelSet.addAll(perRoleids);
        return userPerModelSet;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals(MODEL_KEY)) {
            Object obj = getModel().getValue(MODEL_KEY);
            // Clearing the field does nothing. Choosing a model saves it as the user's selection,
            // updates KEY_MODEL_ID and appPageId, then reruns the parent's afterCreateNewData with
            // a null event so the parent's setup follows the new model.
            if (obj != null) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
                this.resetAppPageId();
                super.afterCreateNewData(null);
            }
        }
    }

}
