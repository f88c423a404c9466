/*
 * Adds internal-company rules to the base member checks for adding and deleting: a child may be
 * added only under the member numbered ICOEntity, and a member may be deleted only when its long
 * number contains the segment "!ICOEntity!". A failed rule shows a tip on the view and returns
 * false.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class InternalCompanyVerification extends BaseMemberVerification {
    public InternalCompanyVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        // The && runs the ICOEntity rule only after the base check passes, so this rule and its
        // tip are skipped when the base check already fails.
        return super.verifyAddNew() && this.doVerifyAddNew();
    }

    private boolean doVerifyAddNew() {
        String memberNumber = this.getDimInfo().getMember().getNumber();
        if (!"ICOEntity".equals(memberNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("往来组织只允许外部组织新增下级", "InternalCompanyAction_0", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyDelete() {
        return super.verifyDelete() && this.doVerifyDelete();
    }

    private boolean doVerifyDelete() {
        String longNumber = this.getDimInfo().getMember().getLongnumber();
        // The bangs on both sides require ICOEntity to be an inner segment: "X!ICOEntity!E01"
        // passes, while "X!ICOEntity" fails.
        if (!longNumber.contains("!ICOEntity!")) {
            this.getView().showTipNotification(ResManager.loadKDString("内部往来组织成员不可手工删除，只能通过组织控制。", "InternalCompanyAction_1", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }
}
