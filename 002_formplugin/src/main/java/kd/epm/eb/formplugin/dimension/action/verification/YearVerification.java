/*
 * Adds a year-dimension rule to the base add-new check: a member on level 3 whose number starts
 * with "fy" in any case cannot take children, and the refusal is shown as a tip.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class YearVerification extends BaseMemberVerification {

    public YearVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew() && this.doVerifyAddNew();
    }

    private boolean doVerifyAddNew() {
        int level = this.getDimInfo().getMember().getLevel();
        String number = this.getDimInfo().getMember().getNumber();
        // Both conditions must hold: "FY2024" on level 3 is refused, while "FY2024" on level 2 or
        // "Y2024" on level 3 is allowed.
        if (level == 3 && number.toLowerCase(Locale.getDefault()).startsWith("fy")) {
            this.getView().showTipNotification(ResManager.loadKDString("标准财年不可新增下级", "FYearAction_0", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }
}
