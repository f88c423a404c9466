/*
 * Fails the save with an error message unless the model, the dimension and the target user are all
 * set.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * The model, the dimension and the user (or user group) must be chosen.
 */
public class BaseConditionCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {
        // A null or 0 id counts as not chosen, and so does a null or empty dimension number.
        boolean ok = args.getModelId() != null && args.getModelId() != 0L && args.getDimNum() != null && !args.getDimNum().isEmpty()
                && args.getTargetUserId() != null && args.getTargetUserId() != 0L;
        if (!ok) {
            // Only an error message is left; no callback action is set.
            args.getCheckErrorMsg().add(ResManager.loadKDString("请先选择体系、维度和用户/用户组。", "BaseConditionCheck_0", "epm-eb-common"));
        }
        return ok;
    }
}
