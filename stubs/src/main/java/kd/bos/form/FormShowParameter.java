// Stand-in for the host platform: what a form is opened with (form id, page ids, app id, custom params, open style, close callback).
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String checkRightAppId;
    private String permissionItemId;
    private String caption;
    private boolean showTitle = true;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();
    private FormConfig formConfig;
    private long cacheExpireTime;
    private String parentFormId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The page id: as on the host, a parameter has one before it is shown (a new one unless set), so a caller can keep it. */
    public String getPageId() {
        if (pageId == null) {
            pageId = kd.bos.stub.FormRuntime.session().newPageId();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId == null ? appId : serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId == null ? appId : checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Takes the given map as this parameter's custom params (what the caller puts in it later is there too). */
    public void setCustomParams(Map<String, Object> params) {
        customParams = params == null ? new LinkedHashMap<>() : params;
    }

    /** Adds a plugin class to the form's own plugins (made after them). */
    public void addCustPlugin(String className) {
        if (className != null && !custPlugins.contains(className)) {
            custPlugins.add(className);
        }
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    /** The form's configuration: the one set, else the one of its form id. */
    public FormConfig getFormConfig() {
        return formConfig != null ? formConfig : FormMetadataCache.getFormConfig(formId);
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public long getCacheExpireTime() {
        return cacheExpireTime;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + formId + (customParams.isEmpty() ? "" : " " + customParams) + ")";
    }

    /**
     * A parameter from a map of its values (formId, pkId, billFormId, pageId, parentPageId, appId, caption,
     * customParams): a list parameter when billFormId is there, a base data (bill) parameter when pkId is and the
     * form stands on stored records (the store holds records of its entity), else a plain one (a plain form opens
     * as a plain form). Every other key of the map, pkId too, is a custom param of the form, as callers put their
     * own params.
     */
    private static final java.util.List<String> KNOWN_KEYS = java.util.Arrays.asList("formId", "billFormId",
            "pageId", "parentPageId", "appId", "caption", "customParams");

    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> values) {
        FormShowParameter p;
        if (values.get("billFormId") != null) {
            kd.bos.list.ListShowParameter lp = new kd.bos.list.ListShowParameter();
            lp.setBillFormId(String.valueOf(values.get("billFormId")));
            p = lp;
        } else if (values.containsKey("pkId") && values.get("formId") != null
                && !kd.bos.stub.EntityStore.list(String.valueOf(values.get("formId"))).isEmpty()) {
            kd.bos.base.BaseShowParameter bp = new kd.bos.base.BaseShowParameter();
            bp.setPkId(values.get("pkId"));
            if (values.get("pkId") != null) {
                bp.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
                bp.setStatus(OperationStatus.EDIT);
            }
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        if (values.get("formId") != null) {
            p.setFormId(String.valueOf(values.get("formId")));
        }
        p.setPageId((String) values.get("pageId"));
        p.setParentPageId((String) values.get("parentPageId"));
        p.setAppId((String) values.get("appId"));
        p.setCaption((String) values.get("caption"));
        if (values.get("customParams") instanceof Map) {
            p.getCustomParams().putAll((Map<String, Object>) values.get("customParams"));
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!KNOWN_KEYS.contains(e.getKey())) {
                p.getCustomParams().put(e.getKey(), e.getValue());
            }
        }
        return p;
    }
}
