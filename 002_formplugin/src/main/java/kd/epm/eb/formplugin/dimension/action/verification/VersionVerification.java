/*
 * Adds version-dimension rules to the base add-new and paste checks: neither may create a child
 * under the members numbered ACTUAL or VNone. On add-new a failure shows a tip. On paste the same
 * message is raised as a KDBizException when the business entity number is "openapi", and is shown
 * as a tip otherwise.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class VersionVerification extends BaseMemberVerification {

    /**
     * Static set shared by all instances and filled once when the class loads; lookups are exact,
     * so "actual" is not blocked.
     */
    private static final Set<String> checker = new HashSet<>();

    static {
        checker.add("ACTUAL");
        checker.add("VNone");
    }

    public VersionVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew() && this.doVerifyAddNew();
    }

    private boolean doVerifyAddNew() {
        String number = this.getDimInfo().getMember().getNumber();
        if (checker.contains(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("实际数版本、不区分版本不允许新增下级", "VersionAction_0", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste() && this.doVerifyPaste();
    }

    private boolean doVerifyPaste() {
        String number = this.getDimInfo().getMember().getNumber();
        if (checker.contains(number)) {
            String tip = ResManager.loadKDString("实际数版本、不区分版本不允许新增下级", "VersionAction_0", "epm-eb-cube", new Object[0]);
            // Under "openapi" the failure is thrown instead of returned, so doVerifyPaste never
            // returns false there and the caller receives the message as the exception.
            if ("openapi".equals(this.getBizEntityNumber())) {
                throw new KDBizException(tip);
            } else {
                this.getView().showTipNotification(tip);
                return false;
            }
        }
        return true;
    }
}
