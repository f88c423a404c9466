/*
 * Stops the save with an error message when the page reports no changed permission value.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * Only changed permissions are saved.
 */
public class DataChangedCheck implements IMembPermSaveCheck {

    /**
     * Fixed when the check is built, so every call returns the same result and adds the message
     * again when false.
     */
    private final boolean changed;

    public DataChangedCheck(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {
        if (!changed) {
            args.getCheckErrorMsg().add(ResManager.loadKDString("权限值未发生修改，无需保存。", "DataChangedCheck_0", "epm-eb-common"));
        }
        return changed;
    }
}
