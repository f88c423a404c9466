/*
 * Fails the save with an error message when the target user is among the model's managers.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * No permissions are given to a manager of the model: he has them all.
 */
public class NoManagerCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {
        // Only the target user id is matched against the manager list; the saving user plays no
        // part.
        if (ModelServiceHelper.getManagersByModel(args.getModelId()).contains(args.getTargetUserId())) {
            args.getCheckErrorMsg().add(ResManager.loadKDString("体系管理员拥有全部权限，无需授权。", "NoManagerCheck_0", "epm-eb-common"));
            return false;
        }
        return true;
    }
}
