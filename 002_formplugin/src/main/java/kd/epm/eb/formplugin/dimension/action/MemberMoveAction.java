/*
 * Shared base for member move actions that subclasses extend. beforeAction adds a preset-member
 * refusal after the inherited permission check. afterAction refreshes the host plugin's member
 * tree and refocuses the moved member, which lets subclasses do only the sequence change in
 * doAction.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public abstract class MemberMoveAction extends MemberPermAction {

    public MemberMoveAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stops when the inherited check already failed, so no second tip is shown.
        if(!this.isBeforeAction()){
            return;
        }
        String memberSource = getDimInfo().getMember().getMembersource();
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource )) {
            getView().showTipNotification(
                    ResManager.loadKDString("预置成员不允许移动。", "DimMemBaseAction_4", "epm-eb-cube"));
            this.setBeforeAction(false);
            return;
        }
    }

    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // Only BaseDimensionManager and DataSetListPlugin hosts are refreshed; any other plugin
        // type gets no refresh after a move.
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).refreshMember();
            ((BaseDimensionManager) getPlugin()).forceMember(getDimInfo());
        }
        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).forceMember(getDimInfo());
        }
    }

    /**
     * True when the current dimension's number is the ChangeType system dimension number.
     */
    public boolean isChangeType() {
        return SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimension().getNumber());
    }
}
