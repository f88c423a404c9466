/*
 * Base for dimension forms that run member actions. A subclass supplies the dimension and member
 * info and maps an action key to an IAction. executeAction builds that action and either runs
 * doAction directly or calls beforeAction first. Every run is timed with LogStats and logged, even
 * when it throws. memberPermCheck lets model administrators through, using a page-cache flag, and
 * otherwise checks the member's function permission.
 */
package kd.epm.eb.formplugin.dimension;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.dimensionEnums.MemberFunctionPermEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDimFormPlugin extends MainSubAbstractFormPlugin {

    public static final Log log = LogFactory.getLog(kd.epm.eb.formplugin.dimension.AbstractDimFormPlugin.class);

    /**
     * The page-cache key for the admin check. It is only ever set to "1", and only for an
     * administrator.
     */
    protected static final String CACHE_MODEL_ADMIN = "isModelAdmin";


    /**
     * 维度 成员权限 校验
     *
     * @param actionKey    动作标识
     * @param dimManagerInfo 维度&成员基础信息
     * @return true: 有权限，false:没有权限
     */
    protected boolean memberPermCheck(String actionKey, @NotNull DimManagerInfo dimManagerInfo) {
        // 是否是模型管理员，模型管理员不需要进行权限校验
        if (this.isModelAdmin(dimManagerInfo)) {
            return true;
        }
        // An action key with no permission enum entry is not checked and is allowed.
        MemberFunctionPermEnum memberPermEnum = MemberFunctionPermEnum.getMemberPermEnum(actionKey);
        if (memberPermEnum == null) {
            return true;
        }
        // 校验成员权限
        boolean permCheck = this.checkDimPermission(memberPermEnum.getFunctionKey(), dimManagerInfo.getDimension().getNumber(), dimManagerInfo.getMember().getNumber());
        // A failed check shows the function name in a tip and returns false to the caller.
        if (!permCheck) {
            this.getView().showTipNotification(ResManager.loadResFormat("您没有该成员的%1权限", "DimensionManagerList_56", "epm-eb-formplugin", new Object[]{memberPermEnum.getFunctionName()}));
        }
        return permCheck;
    }

    /**
     * 是否是模型管理员
     *
     * @param dimManagerInfo 维度&成员基础信息
     * @return 是否是模型管理员
     */
    protected boolean isModelAdmin(@NotNull DimManagerInfo dimManagerInfo) {
        String cache = this.getPageCache().get(CACHE_MODEL_ADMIN);
        if (cache != null) {
            return "1".equals(cache);
        }
        // Only a positive result is cached, so for a user who is not an administrator the lookup
        // runs again on every call.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), dimManagerInfo.getModel().getId());
        if (admin) {
            this.getPageCache().put(CACHE_MODEL_ADMIN, "1");
        }
        return admin;
    }

    protected void executeAction(@NotNull String actionKey, boolean hasDoAction, Object... actionParams) {
        DimManagerInfo dimInfo = this.getDimManagerInfo();
        IAction action = this.getAction(actionKey, dimInfo);
        // When the subclass has no action for this key, the request is ignored silently.
        if (action == null) {
            return;
        }
        action.setActionKey(actionKey);
        action.setActionParams(actionParams);
        this.executeAction(action, hasDoAction);
    }

    protected void executeAction(@NotNull IAction action, boolean hasDoAction) {
        // 日志统计对象
        LogStats stats = new LogStats("budget-log : ");
        stats.add("begin-" + action.getActionKey());
        action.setStats(stats);
        try {
            // When hasDoAction is true, beforeAction is skipped and the action runs at once.
            if (hasDoAction) {
                // 执行动作
                this.executeAction(action);
            } else {
                // 动作执行前调用
                action.beforeAction();
                // 不是回调&动作执行前方法
                if (!action.isCallBack() && action.isBeforeAction()) {
                    this.executeAction(action);
                }
            }
        } finally {
            stats.addInfo("end-" + action.getActionKey());
            log.info(stats.toString());
        }
    }

    protected void executeAction(@NotNull String actionKey) {
        // Runs through beforeAction, with an empty parameter array.
        this.executeAction(actionKey, false);
    }

    protected void executeAction(@NotNull IAction action) {
        try {
            // afterAction runs even when doAction throws; the exception still reaches the caller.
            action.doAction();
        } finally {
            action.afterAction();
        }
    }

    /**
     * 获取 维度&成员基础信息
     *
     * @return 维度&成员基础信息
     */
    protected abstract DimManagerInfo getDimManagerInfo();

    /**
     * 根据actionKey 获取 Action 实现类
     *
     * @param actionKey 动作标识
     * @param dimInfo     维度&成员基础信息
     * @return Action 实现类
     */
    protected abstract IAction getAction(String actionKey, DimManagerInfo dimInfo);
}
