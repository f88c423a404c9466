/*
 * Adds permission checks, license hooks, operation logging and page cache helpers to the execution
 * analysis reports. preOpenForm runs the shared open hook and the view permission check, and
 * control clicks, toolbar item clicks and form operations each pass a key or operation type to
 * checkPermission. The model id comes from the page cache entry "model", and getBizAppId derives
 * the application id from it, which logging and the hyperlink permission check then use. Hyperlink
 * clicks pass only with the permission item or with root permission over the model.
 */
package kd.epm.eb.formplugin.executeanalyse;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 执行分析相关报表插件。
 *
 */
public class ReportFormPlugin extends AbstractReportFormPlugin implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ebPreOpen(e);
        checkViewPermPreOpen(e);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only Control sources have a key to check; other sources skip the check.
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(),((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(this.getView(),evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Passes the operation type rather than its key to the permission check.
        if (args.getSource() instanceof FormOperate) {
            checkPermission(this.getView(),((FormOperate)args.getSource()).getType());
        }
    }

    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        // The model id is kept as a string in the page cache; a missing entry gives 0, and a
        // non-numeric one makes Long.valueOf throw NumberFormatException.
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }else {
            return Long.valueOf(modelId);
        }
    }

    /**
     * Example: a special app equal to the BGRP number with model 5 gives the BGM number, or the BG
     * number when model 5 is a new model; with model 0 the BGRP number is kept; any other or
     * missing special app falls back to the show parameter's app id.
     */
    public String getBizAppId() {
        String appId = NewEbAppUtil.getSpecialApp(this.getView());
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            Long modelId = this.getModelId();
            if (modelId != null && modelId != 0L) {
                appId = ApplicationTypeEnum.BGM.getAppnum();
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    appId = ApplicationTypeEnum.BG.getAppnum();
                }
            }
        } else {
            appId = this.getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    public String getBizEntityNumber() {
        // The entity number used in logs is the name of the form's data entity type.
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * 将权限校验忽略
     */
    public void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        // Sets the "isHasRight" custom parameter to true on the form about to be opened.
        formShowParameter.setCustomParam("isHasRight", true);
    }

    /**
     * 记录操作日志
     */
    public void writeLog(String opName, String opDescription) {
        // Uses the derived application id, so logs for BGRP views are recorded under BGM or BG.
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), opName, opDescription);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // %1 takes the object number and %2 the operation name, e.g. number X with operation
        // "save" gives "编号X，save成功".
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractFormPlugin_0", "epm-eb-formplugin", new Object[] { objNumber, opName }));
    }

    public void writeFailLog(String opName, String objNumber) {
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractFormPlugin_1", "epm-eb-formplugin", new Object[] { objNumber, opName }));
    }

    @Override
    public void destory() {
        super.destory();
        // Removes the model cache context once the parent teardown has run.
        ModelCacheContext.remove();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = getUserId();
        Long modelId = getModelId();
        // Checks a fixed permission item for the user and model in the application resolved by
        // getBizAppId and the current entity; a result of 0 counts as no permission.
        int is = this.checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
        if(is == 0){
            // Users with root permission over the model pass even without the item permission.
            if(MemberPermHelper.ifUserHasRootPermByModel(userId,modelId)){
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 获取页面的自定义参数
     */
    protected <T> T getFormCustomParam(String settingid) {
        // Unchecked cast: a caller expecting the wrong type gets a ClassCastException at its own
        // assignment.
        return (T) this.getView().getFormShowParameter().getCustomParam(settingid);
    }


    protected <T> void putCache(String key, T t) {
        String jsonStr = SerializationUtils.toJsonString(t);
        getPageCache().put(key, jsonStr);
    }


    protected <T> T getCache(String key, Class<?> valueType) {
        String content = getPageCache().get(key);
        // A missing key yields a new instance of valueType from TypesContainer, so callers get an
        // object rather than null.
        if (content != null) {
            return (T) SerializationUtils.fromJsonString(content, valueType);
        }
        return (T) TypesContainer.createInstance(valueType);
    }

    /**
     * Passes the special application this form was opened for (custom parameter app_special) on to the form to be
     * opened.
     */
    protected void addSpecialParam(FormShowParameter showParameter) {
        Object specialApp = getFormCustomParam("app_special");
        if (specialApp != null) {
            showParameter.setCustomParam("app_special", specialApp);
        }
    }

    /**
     * The value of a field; for a base data field with a property given, that property of the referenced data (null
     * when the field is empty).
     */
    protected Object getValue(String key, String property) {
        Object value = getModel().getValue(key);
        if (property != null && value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).get(property);
        }
        return value;
    }
}
