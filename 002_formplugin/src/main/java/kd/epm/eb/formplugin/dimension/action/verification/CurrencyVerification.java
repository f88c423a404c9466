/*
 * Restricts currency-dimension members. Add-new is always refused with a tip and returns false,
 * without calling the inherited check. Delete runs the inherited check and then refuses members
 * whose member source equals the ENTITY_ADD index.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class CurrencyVerification extends BaseMemberVerification {

    public CurrencyVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        // The inherited verifyAddNew is never consulted, so no base-class rule can make add-new
        // succeed here.
        getView().showTipNotification(ResManager.loadKDString("币别维度无法通过手工录入和导入的方式进行新增成员。",
                "CurrencyAction_1", "epm-eb-formplugin", new Object[0]));
        return false;
    }

    @Override
    protected boolean verifyDelete() {
        return super.verifyDelete()
                && doVerifyDelete();
    }

    private boolean doVerifyDelete() {
        String _memberSource = getDimInfo().getMember().getMembersource();
        // The index is the receiver of equals, so a null member source compares unequal and
        // deletion passes.
        if (MemberSourceEnum.ENTITY_ADD.getIndex().equals(_memberSource)) {
            // loadResFormat substitutes the member's name for %1 in the message.
            getView().showTipNotification(ResManager.loadResFormat("%1是通过组织属性生成的，不能被删除",
                    "CurrencyAction_0", "epm-eb-formplugin", new Object[]{getDimInfo().getMember().getName()}));
            return false;
        }
        return true;
    }

}
