/*
 * Manager-permission form for dimension members. It limits the permission types to the MANAGER
 * group and drops from the base dimension list every dimension whose number is in the helper's
 * noCheckDimsOnManPerm set. It reports its form type as "manage"; its other overrides only
 * delegate to the base class.
 */
package kd.epm.eb.formplugin.perm;

import java.util.List;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;

public class DimManagerPermPlugin extends DimMembPermBasePlugin{
    @Override
    public List<DimMembPermType> getPermTypeList() {
        return DimMembPermType.getPermTypeListByGroup(PermGroupEnum.MANAGER);
    }

    @Override
    protected void dealModelChange() {
        super.dealModelChange();
    }

    @Override
    protected List<DimensionInfo> getDimListToShow() {
        List<DimensionInfo> dimListToShow = super.getDimListToShow();
        // removeIf changes the list returned by the base class in place, so that list has to be
        // modifiable.
        dimListToShow.removeIf(dimensionInfo -> DimMembPermHelper.noCheckDimsOnManPerm.contains(dimensionInfo.getNumber()));
        return dimListToShow;
    }

    @Override
    protected List<IMembPermSaveCheck> getChecktorList() {
        return super.getChecktorList();
    }

    @Override
    public String getFormType() {
        return "manage";
    }
}
