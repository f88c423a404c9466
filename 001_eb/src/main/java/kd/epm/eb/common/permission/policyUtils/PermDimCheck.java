package kd.epm.eb.common.permission.policyUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * Data permissions are only saved on a dimension whose members' data permissions are controlled;
 * otherwise the page reloads its dimensions (callback action "PermDimCheck").
 */
public class PermDimCheck implements IMembPermSaveCheck {

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {
        // A null answer counts as not controlled.
        if (Boolean.TRUE.equals(DimMembPermUtil.needCheckDataPerm(args.getDimNum(), args.getModelId()))) {
            return true;
        }
        args.getCheckErrorMsg().add(ResManager.loadResFormat("维度【%1】已不属于权限维度。", "PermDimCheck_0", "epm-eb-common", args.getDimNum()));
        // The key is the class's simple name, "PermDimCheck", so renaming the class changes it.
        args.setCallBackActionKey(PermDimCheck.class.getSimpleName());
        return false;
    }
}
