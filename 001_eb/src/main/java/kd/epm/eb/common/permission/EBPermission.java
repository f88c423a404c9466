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
        if (this instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            checkPermission(((kd.bos.form.plugin.AbstractFormPlugin) this).getView(), entity, key);
        }
    }

    private void checkPermission(IFormView view, String entity, String key) {
        if (view == null || key == null) {
            return;
        }
        String permItem = EBPermissionUtils.getInstance().getPermItem().getPermItemId(entity, key);
        if (permItem == null) {
            return;
        }
        Object model = view.getFormShowParameter().getCustomParam("model");
        if (model == null) {
            model = view.getFormShowParameter().getCustomParam("modelId");
        }
        Long modelId = IDUtils.toLong(model);
        if (IDUtils.isNull(modelId)) {
            return;
        }
        if (PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model", modelId,
                view.getFormShowParameter().getAppId(), entity, permItem) != 1) {
            throw new KDBizException(ResManager.loadResFormat("没有%1的功能权限。", "EBPermission_0", "epm-eb-common", key));
        }
    }
}
