/*
 * Forbids manual member creation in the period dimension: once the base add-new check passes, the
 * add is always refused with a tip.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class PeriodVerification extends BaseMemberVerification {

    public PeriodVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew() && this.doVerifyAddNew();
    }

    /**
     * There is no member condition here, so verifyAddNew returns false whether the base check
     * passes or fails.
     */
    private boolean doVerifyAddNew() {
        this.getView().showTipNotification(ResManager.loadKDString("期间维度不允许手工新增成员", "PeriodAction_0", "epm-eb-cube", new Object[0]));
        return false;
    }
}
