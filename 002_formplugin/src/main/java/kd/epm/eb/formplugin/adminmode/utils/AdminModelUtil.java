/*
 * Decides whether a model's maintenance schedule should interrupt the user, and if so shows the
 * announcement in a modal eb_mnt_showconfirm dialog. The click guards call
 * checkAdminModeNeedResult and cancel the button or toolbar event when it returns true. Outside
 * admin mode, a Cache entry keyed by model, plan and current user marks that the user has already
 * seen an executing plan's notice. That entry expires at the announcement start time and is
 * removed once the model is in admin mode. A separate check limits announcement title and content
 * lengths.
 */
package kd.epm.eb.formplugin.adminmode.utils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.jetbrains.annotations.NotNull;

public class AdminModelUtil {

    /**
     * The user id makes the waiting flag per user; setting and removing must build the key the
     * same way, or the entry is never found.
     */
    public static String getCacheKey(@NotNull Long model,@NotNull Long plan){
        return "ADMIN_WAIT_"+model+"_"+plan+"_"+UserUtils.getUserId();
    }

    public static void checkAdminMode(Long modelId, IFormView formView){
        checkAdminModeNeedResult(modelId,formView);
    }

    /**
     * Returns true only when a dialog was shown, which is the caller's signal to cancel the
     * action; a missing model, or no matching plan or log, returns false.
     */
    public static boolean checkAdminModeNeedResult(Long modelId, IFormView formView){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "currentmode");
        if (dynamicObject!=null){
            String currentmode = dynamicObject.getString("currentmode");
            if (StringUtils.isNotEmpty(currentmode)&&CurrentModeEnum.ADMIN.getIndex().equals(currentmode)){
                //处于调度模式;是否有执行中方案
                DynamicObject planDyn = queryModelExecutePlanByStatus(modelId, PlanStatusEnum.EXECUTING);
                // In admin mode an executing operation plan takes priority, and its waiting entry
                // is dropped because the wait is over.
                if (planDyn!=null){
                    //移除等待缓存;
                    Cache.get().remove(getCacheKey(modelId,planDyn.getLong("id")));
                    //弹出执行中方案弹窗
                    showConfirm(formView, planDyn.getString("announcementcontent.content"), null, null);
                    return true;
                }
                // Without an executing plan, the announcement comes from the model's newest
                // execute log whose actiontype is not "2" (sorted by executetime descending, one
                // row).
                QFilter qFilter = new QFilter("model","=",modelId);
                qFilter.and(new QFilter("actiontype","!=","2"));
                DynamicObjectCollection logDyns = QueryServiceHelper.query("eb_mnt_executelog", "announcementcontent,announcementcontent.content", new QFilter[]{qFilter},"executetime desc",1);
                if (CollectionUtils.isNotEmpty(logDyns)){
                    //查询最新的执行调度模式记录,弹出公告消息
                    showConfirm(formView, logDyns.get(0).getString("announcementcontent.content"), null, null);
                    return true;
                }
            }else {
                //处于非调度模式; 是否有执行中的运维方案
                DynamicObject planDyn = queryModelExecutePlanByStatus(modelId, PlanStatusEnum.EXECUTING);
                if (planDyn!=null){
                    String cacheInfo = Cache.get().get(AdminModelUtil.getCacheKey(modelId, planDyn.getLong("id")));
                    // An existing entry means this user already saw the notice for this plan, so
                    // nothing is shown and false is returned until the entry expires.
                    if (StringUtils.isEmpty(cacheInfo)){
                        //当前没有处于等待状态
                        int time = (int)(planDyn.getDate("announcementcontent.starttime").getTime() - TimeServiceHelper.now().getTime());
                        Cache.get().set(AdminModelUtil.getCacheKey(modelId, planDyn.getLong("id")), planDyn.getString("id"),time, TimeUnit.MILLISECONDS);//设置超时时间为开始时间到现在的时间差
                        showConfirm(formView,planDyn.getString("announcementcontent.content"), null, null);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void showConfirm(IFormView view, String message, String closeCallBackId, IFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("title", PurposeTypeEnum.OPERATION.getDesc().loadKDString());
        formShowParameter.setCustomParam("content", message);
        formShowParameter.setFormId("eb_mnt_showconfirm");
        // The close callback is attached only when both an action id and a plugin are given; the
        // admin-mode checks pass neither.
        if (closeCallBackId != null && formPlugin != null){
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackId));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     *
     * @param model 模型
     * @param planStatusEnum 方案状态
     */
    private static DynamicObject queryModelExecutePlanByStatus(@NotNull Long model, PlanStatusEnum planStatusEnum) {
        // Matches by model, status and operation purpose; loadSingleFromCache yields a single
        // plan, or null when none matches.
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and(new QFilter("status", "=", planStatusEnum.getIndex()));
        qFilter.and(new QFilter("purpose", "=", PurposeTypeEnum.OPERATION.getValue()));//运维调度模式下的只支持运维方案
        return BusinessDataServiceHelper.loadSingleFromCache("eb_mnt_executeplan", "id,announcementcontent.title,announcementcontent.content,announcementcontent.starttime", new QFilter[]{qFilter});
    }

    public static boolean isAdminMode(Long modelId){
        // A null id, or a model that cannot be loaded, counts as not in admin mode.
        if(IDUtils.isNotNull(modelId)){
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "currentmode");
            if(modelObj != null){
                return CurrentModeEnum.ADMIN.getIndex().equals(modelObj.getString("currentmode"));
            }
        }
        return false;
    }

    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, IFormView formView){
        checkAdminModeBeforeItemClick(evt, modelId, formView, null);
    }

    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, IFormView formView, Set<String> ignoreKeys){
        // Missing arguments skip the check and leave the event as it was.
        if(!IDUtils.isNotNull(modelId) || (formView == null) || (evt == null)){
            return;
        }
        // Item keys in ignoreKeys are never blocked, so those toolbar items stay usable during
        // maintenance.
        if(ignoreKeys != null && ignoreKeys.contains(evt.getItemKey())){
            return;
        }
        if(AdminModelUtil.checkAdminModeNeedResult(modelId,formView)){
            evt.setCancel(true);
        }
    }

    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, IFormView formView){
        checkAdminModeBeforeClick(evt, modelId, formView, null);
    }

    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, IFormView formView, Set<String> ignoreKeys){
        if(!IDUtils.isNotNull(modelId) || (formView == null) || (evt == null)){
            return;
        }
        // The key comes from the control that raised the event and is matched against ignoreKeys,
        // as in the item variant.
        if(ignoreKeys != null && ignoreKeys.contains(((Control)evt.getSource()).getKey())){
            return;
        }
        if(AdminModelUtil.checkAdminModeNeedResult(modelId,formView)){
            evt.setCancel(true);
        }
    }

    /**
     * Returns false after showing an error for the first limit broken: a title over 50 characters
     * in its current locale value, then content over 255. A null title or content passes.
     */
    public static boolean checkTitleAndContentLength(@NotNull IFormView formView, @NotNull IDataModel model ){
        // 公告主题
        Object title = model.getValue("title");
        if (title != null){
            OrmLocaleValue titleLocal = (OrmLocaleValue)title;
            if (titleLocal.getLocaleValue().length()>50){
                formView.showErrorNotification(ResManager.loadKDString("公告主题长度不能超过50",
                        "AnnouncementPlugin_4", "epm-eb-formplugin"));
                return false;
            }
        }
        // 公告内容
        Object content = model.getValue("content");
        if (content != null){
            String contentLocal = (String)content;
            if (contentLocal.length()>255){
                formView.showErrorNotification(ResManager.loadKDString("公告内容长度不能超过255",
                        "AnnouncementPlugin_5", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }

}
