/*
 * Compares the stored main record for the page's conditions with the time the page loaded it. When
 * the record was saved later, the check asks for confirmation rather than failing with an error.
 * The answer comes back under the confirm box's callback id.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.ShowConfirmInfo;

/**
 * A record someone else saved after the page loaded it is only overwritten when the user agrees
 * (confirm box "overwriteToSave_" + the condition the save was for).
 */
public class ModifiedCheck implements IMembPermSaveCheck {

    private final Date initTime;

    public ModifiedCheck(Date initTime) {
        this.initTime = initTime;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {
        Dimension dimension = ModelCacheContext.getOrCreate(args.getModelId()).getDimension(args.getDimNum());
        // Without a dimension or a load time there is nothing to compare, so the save goes on.
        if (dimension == null || initTime == null) {
            return true;
        }
        // The manager page checks management records; any other page checks data records.
        PermGroupEnum group = args.isManagerForm() ? PermGroupEnum.MANAGER : PermGroupEnum.DATA;
        kd.epm.eb.common.permission.pojo.DimMembPermRecord stored = MembPermRecordUtil.getMainPermRecord(args.getModelId(), args.getBizCtrlRangeId(), dimension.getId(),
                args.getTargetUserId(), group);
        // Only a strictly later modify time counts; a time equal to the load time passes.
        if (stored != null && stored.getModifyTime() != null && stored.getModifyTime().getTime() > initTime.getTime()) {
            args.getConfirmMsg().add(new ShowConfirmInfo(ResManager.loadKDString("权限记录已被其他用户修改，是否覆盖保存？", "ModifiedCheck_0", "epm-eb-common"),
                    "overwriteToSave_" + (args.getCallBackKey() == null ? "" : args.getCallBackKey())));
            return false;
        }
        return true;
    }
}
