package kd.epm.eb.common.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Forms whose buttons, toolbar items and operations need function permissions: before one runs,
 * the current user must hold its permission item on the form's model.
 */
public interface EBPermission {

    /**
     * Stops (with a message) the action of the key when the user lacks its permission item on the
     * model of the view (custom parameter "model" or "modelId"); a key with no item passes.
     */
    default void checkPermission(IFormView view, String key) {
        // With a null view or key no check is made and the action passes.
        if (view == null || key == null) {
            return;
        }
        checkPermission(view, view.getEntityId(), key);
    }

    /**
     * The same check for the key's permission item on another form (entity), from a plugin that is
     * a form plugin (its view gives the model).
     */
    default void checkPermission(String entity, String key) {
        // In a plugin that is not a form plugin nothing is checked.
        if (this instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            checkPermission(((kd.bos.form.plugin.AbstractFormPlugin) this).getView(), entity, key);
        }
    }

    private void checkPermission(IFormView view, String entity, String key) {
        if (view == null || key == null) {
            return;
        }
        String permItem = EBPermissionUtils.getInstance().getPermItem().getPermItemId(entity, key);
        // A key with no configured item needs no permission.
        if (permItem == null) {
            return;
        }
        // "model" wins; "modelId" is read only when "model" is absent.
        Object model = view.getFormShowParameter().getCustomParam("model");
        if (model == null) {
            model = view.getFormShowParameter().getCustomParam("modelId");
        }
        Long modelId = IDUtils.toLong(model);
        // Without a model id no check is made and the action passes.
        if (IDUtils.isNull(modelId)) {
            return;
        }
        // Any answer from the permission service other than 1 counts as denied.
        if (PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model", modelId,
                view.getFormShowParameter().getAppId(), entity, permItem) != 1) {
            // The key fills %1 of the message.
            throw new KDBizException(ResManager.loadResFormat("没有%1的功能权限。", "EBPermission_0", "epm-eb-common", key));
        }
    }

    /**
     * 1 when the user holds the permission item of the form (entity) on the model, else 0.
     */
    default int checkItemPermission(Long userId, Long modelId, String appId, String entityId, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, "epm_model", modelId, appId, entityId, permItemId);
    }

    /**
     * Before a form opens on a model (custom parameter "model" or "modelId"): cancels the open with a message when
     * the current user holds neither the view item of the form on that model nor root permission on the model.
     */
    default void checkViewPermPreOpen(kd.bos.form.events.PreOpenFormEventArgs e) {
        kd.bos.form.FormShowParameter parameter = e.getFormShowParameter();
        Object model = parameter.getCustomParam("model");
        if (model == null) {
            model = parameter.getCustomParam("modelId");
        }
        Long modelId = IDUtils.toLong(model);
        if (IDUtils.isNull(modelId)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        // Either the view item on the form or root permission on the model lets the form open.
        if (checkItemPermission(userId, modelId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac") == 1
                || kd.epm.eb.model.permission.MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return;
        }
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("您没有此操作权限。", "EBPermission_1", "epm-eb-common"));
    }
}
