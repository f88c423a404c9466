package kd.epm.eb.business.dataperm;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 按维度成员数据权限工作的界面插件：知道自己的体系（模型），由此取得模型缓存来查成员与权限。
 */
public interface EbMembPerm {

    /**
     * May be null or 0 when no model is chosen. switchDimNewF7 then does nothing.
     */
    Long getModelId();

    default IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * The dimension number of the member field (F7) with this control key; by default the key is
     * the dimension number itself. Plugins with other keys (e.g. the spread F7) override it.
     */
    default String getCurrentDimNumber(String controlKey) {
        return controlKey;
    }

    /**
     * Opens the product's member picker for the member field: the dimension getCurrentDimNumber
     * names for the field, limited to the business model when one is given, and, when asked,
     * to the members the user has the given permission on (the picker's default type when null).
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId, DimMembPermType permType, boolean verifyPermission) {
        // The field's property name is the control key passed to getCurrentDimNumber.
        String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
        Long modelId = getModelId();
        if (dimNumber == null || modelId == null || modelId == 0L) {
            return;
        }
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
        // A multi-select field gets the multiple-choice picker, any other field the single one.
        MemberF7Parameter f7Param = evt.getProperty() instanceof MulBasedataProp
                ? NewF7Utils.multipleF7(modelId, dimension) : NewF7Utils.singleF7(modelId, dimension);
        // 0 is treated like null: no business model limit.
        if (busModelId != null && busModelId != 0L) {
            f7Param.setBusModelId(busModelId);
        }
        // Set on every call, so false turns off permission filtering even if the picker would
        // default to it.
        f7Param.setVerifyPermission(verifyPermission);
        if (permType != null) {
            f7Param.setPermType(permType);
        }
        NewF7Utils.openF7(evt, f7Param);
    }
}
