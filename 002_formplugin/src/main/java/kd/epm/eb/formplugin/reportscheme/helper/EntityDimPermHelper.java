/*
 * Returns the Entity dimension member ids with READ permission for a model and business model,
 * delegating entirely to DimMembPermHelper.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class EntityDimPermHelper {

    // 获取模型有权限（查看权限）的组织成员
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long busModelId) {
        // 取到有查看权限的机构id
        return DimMembPermHelper.getPermMembIds("Entity", modelId, busModelId, DimMembPermType.READ, true);
    }

}
