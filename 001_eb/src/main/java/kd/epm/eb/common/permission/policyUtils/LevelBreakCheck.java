/*
 * Lets the save pass only when every member row names a member the saving user may give
 * permissions on. A user with root permission on the model skips the check, and so does a
 * dimension not found in the model cache. Otherwise the numbers of the rows outside the user's
 * give set are gathered into one error message.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * A user who is not a manager of the model gives permissions only on the members he himself holds
 * the permission to give on (防止权限越界).
 */
public class LevelBreakCheck implements IMembPermSaveCheck {

    private final DimMembPermType givePermType;

    public LevelBreakCheck(DimMembPermType givePermType) {
        this.givePermType = givePermType;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {
        if (ModelServiceHelper.isUserHasRootPermByModel(args.getCurrentUserId(), args.getModelId())) {
            return true;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(args.getModelId()).getDimension(args.getDimNum());
        if (dimension == null) {
            return true;
        }
        // Member ids the saving user holds GIVE on for this model, control range and dimension id.
        Set<Long> giveIds = givePermType == DimMembPermType.GIVE
                ? MembPermRecordUtil.getMembIdsOnGivePerm(args.getCurrentUserId(), args.getModelId(), args.getBizCtrlRangeId(), dimension.getId(), false)
                : java.util.Collections.emptySet();
        StringBuilder broken = new StringBuilder();
        for (DynamicObject row : model.getEntryEntity(MEMBER_ENTRY)) {
            if (!giveIds.contains(row.getLong("membid"))) {
                // Numbers are joined with 、 and nothing goes before the first, e.g. rows A and C
                // outside the set give "A、C".
                broken.append(broken.length() == 0 ? "" : "、").append(row.getString("membnum"));
            }
        }
        if (broken.length() > 0) {
            args.getCheckErrorMsg().add(ResManager.loadResFormat("没有成员%1的授权权限，不能授权。", "LevelBreakCheck_0", "epm-eb-common", broken.toString()));
            return false;
        }
        return true;
    }
}
