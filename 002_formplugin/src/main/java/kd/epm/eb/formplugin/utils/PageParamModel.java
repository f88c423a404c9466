/*
 * Carries the inputs of one menu-page opening: the calling view, the app page to open from, the
 * form number, an optional model id and the show parameter. The three constructors differ in how
 * params is filled. Two of them take the show parameter's own custom-param map. The six-argument
 * one builds a new map holding KEY_MODEL_ID and writes the same key onto the show parameter.
 */
package kd.epm.eb.formplugin.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class PageParamModel {

    private IFormView thisView;

    /**
     * Stays false when the four-argument constructor is used.
     */
    private boolean isViewRefresh = false;

    /**
     * Null unless the six-argument constructor or setModelId sets it; OpenMenuPageUtil passes it
     * on as the "model" custom param.
     */
    private String modelId;

    private String appPageId;

    private String entityId;

    private Map<String, Object> params;

    private FormShowParameter param;


    public IFormView getThisView() {
        return thisView;
    }

    public void setThisView(IFormView thisView) {
        this.thisView = thisView;
    }

    public boolean isViewRefresh() {
        return isViewRefresh;
    }

    public void setViewRefresh(boolean viewRefresh) {
        isViewRefresh = viewRefresh;
    }

    public String getAppPageId() {
        return appPageId;
    }

    public void setAppPageId(String appPageId) {
        this.appPageId = appPageId;
    }

    public FormShowParameter getParam() {
        return param;
    }

    public void setParam(FormShowParameter param) {
        this.param = param;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * param must not be null, since its custom params are read here.
     */
    public PageParamModel(IFormView thisView, String appPageId, String formId, FormShowParameter param) {
        this.thisView = thisView;
        this.appPageId = appPageId;
        this.entityId = formId;
        this.param = param;
        this.params = param.getCustomParams();
    }

    public PageParamModel(IFormView thisView, boolean isViewRefresh, String modelId, String appPageId, String formId, FormShowParameter param) {
        this.thisView = thisView;
        this.isViewRefresh = isViewRefresh;
        this.modelId = modelId;
        this.appPageId = appPageId;
        this.entityId = formId;
        this.param = param;
        // The model id is stored under KEY_MODEL_ID both in this new map and on the show
        // parameter, so readers of either one see it.
        this.params = new HashMap<>();
        params.put("KEY_MODEL_ID", modelId);
        param.setCustomParam("KEY_MODEL_ID", modelId);
    }

    public PageParamModel(IFormView thisView, boolean isViewRefresh, String appPageId, String formId, FormShowParameter param) {
        this.thisView = thisView;
        this.isViewRefresh = isViewRefresh;
        this.appPageId = appPageId;
        this.entityId = formId;
        this.params = param.getCustomParams();
        this.param = param;
    }
}
