package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * The member checks every dimension shares. verification() picks the check of the action's button
 * (add, delete, cut, paste); the dimension kinds override a check, calling the base one first.
 */
public class BaseMemberVerification implements IVerification {

    private static final String OPENAPI = "openapi";

    private final DimManagerInfo dimInfo;

    private final IAction action;

    private final IFormPlugin plugin;

    private final IFormView view;

    private final IPageCache pageCache;

    public BaseMemberVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        this.dimInfo = dimInfo;
        this.action = action;
        this.plugin = plugin;
        this.view = view;
        this.pageCache = pageCache;
    }

    @Override
    public boolean verification() {
        String actionKey = action.getActionKey();
        // An action with no key, or with a key not listed below, is not checked and passes.
        if (actionKey == null) {
            return true;
        }
        switch (actionKey) {
            case "btn_addmember":
                return verifyAddNew();
            case "btn_delmember":
                return verifyDelete();
            case "btn_cut":
                return verifyCut();
            case "btn_paste":
                return verifyPaste();
            default:
                return true;
        }
    }

    /**
     * A child can be added only under a member that is there.
     */
    protected boolean verifyAddNew() {
        return verifyMemberExists();
    }

    protected boolean verifyDelete() {
        return verifyMemberExists();
    }

    protected boolean verifyCut() {
        return verifyMemberExists();
    }

    /**
     * Members are pasted under the selected member, which must be there.
     */
    protected boolean verifyPaste() {
        return verifyMemberExists();
    }

    private boolean verifyMemberExists() {
        // A member id of 0 is treated like no member at all.
        if (dimInfo.getMember() == null || dimInfo.getMember().getId() == 0L) {
            String tips = ResManager.loadKDString("成员不存在，请选择其他成员。", "DimMemBaseAction_50", "epm-eb-cube");
            // An open API call has no page to show a tip on, so the message is thrown as a
            // business exception instead of being returned as false.
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new kd.bos.exception.KDBizException(tips);
            }
            view.showTipNotification(tips);
            return false;
        }
        return true;
    }

    protected DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    protected IAction getAction() {
        return action;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    protected IFormView getView() {
        return view;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * The entity the action runs for: "openapi" when called through the open API (page id
     * openapi), else the form's entity.
     */
    protected String getBizEntityNumber() {
        // The page id is checked first, so an open API call never reads the form model.
        if (OPENAPI.equals(view.getPageId())) {
            return OPENAPI;
        }
        return view.getModel().getDataEntityType().getName();
    }
}
