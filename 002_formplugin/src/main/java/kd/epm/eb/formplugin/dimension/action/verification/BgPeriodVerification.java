/*
 * Gives the budget period dimension the shared member checks unchanged: nothing is overridden, so
 * add, delete, cut and paste each need an existing selected member.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * Member checks of the budget period dimension: the base member checks.
 */
public class BgPeriodVerification extends BaseMemberVerification {

    /**
     * Passes all five collaborators straight to the base class, which keeps them for its checks.
     */
    public BgPeriodVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }
}
