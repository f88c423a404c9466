/*
 * Guards add-new, paste and cut on the data-type dimension, each after its inherited check has
 * passed. Two fixed number sets decide which members may not receive children: a short one for
 * EB-style models and a wider one, adding RollBudget, for other models. Outside EB-style models,
 * any descendant of RollBudget is also refused, found by a longnumber test. Cut refuses the
 * RollBudget subtree whatever the model. In paste and cut, an "openapi" business entity gets a
 * KDBizException instead of a tip.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 数据类型验证
 */
public class DataTypeVerification extends BaseMemberVerification {


    // 新增下级验证
    private final static Set<String> addChecker_EB = new HashSet<>();
    /**
     * Strict superset of addChecker_EB, used when the model is not EB-style.
     */
    private final static Set<String> addChecker_BGMD = new HashSet<>();

    static {
        addChecker_EB.add("DataType");
        addChecker_EB.add("Actual");

        // Must run after addChecker_EB is filled, since it copies that set's contents at this
        // point.
        addChecker_BGMD.addAll(addChecker_EB);
        addChecker_BGMD.add("RollBudget");
    }

    public DataTypeVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew()
                && doVerifyAddNew();
    }

    private boolean doVerifyAddNew() {
        long modelId = getDimInfo().getModel().getId();
        String memberNumber = getDimInfo().getMember().getNumber();
        IModelCacheHelper modelCache = getAction().getModelCache(modelId);

        // Add-new chooses the EB set from the model flag or from NewEbAppUtil.isNewEbApp on the
        // view. Paste instead uses the model's isModelByNewEB flag, so the two operations can take
        // different branches.
        if (modelCache.getModelobj().isModelByEB() || NewEbAppUtil.isNewEbApp(getView())) {
            if (addChecker_EB.contains(memberNumber)) {
                getView().showTipNotification(ResManager.loadKDString("数据类型、实际数不允许新增下级",
                        "DataTypeAction_0", "epm-eb-cube",new Object[0]));
                return false;
            }
        } else {
            if (addChecker_BGMD.contains(memberNumber)) {
                getView().showTipNotification(ResManager.loadKDString("数据类型、实际数、滚动预算不允许新增下级",
                        "DataTypeAction_1", "epm-eb-cube",new Object[0]));
                return false;
            }
            // 滚动预算-子节点判断
            if (getDimInfo().getMember().getLongnumber().contains("!RollBudget!")) {
                // 如果选择的成员是滚动预算的下级成员，不能新增成员
                getView().showTipNotification(ResManager.loadKDString("滚动预算的下级成员不允许新增下级。",
                        "DataTypeAction_4", "epm-eb-cube", new Object[0]));
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste()
                && doVerifyPaste();
    }

    private boolean doVerifyPaste() {
        long modelId = getDimInfo().getModel().getId();
        String memberNumber = getDimInfo().getMember().getNumber();
        IModelCacheHelper modelCache = getAction().getModelCache(modelId);

        // Computed once and shared by all three refusal branches below.
        boolean isOpenApi = "openapi".equals(this.getBizEntityNumber());    // OPENAPI接口复制粘贴

        if (modelCache.getModelobj().isModelByEB() || modelCache.getModelobj().isModelByNewEB()) {
            if (addChecker_EB.contains(memberNumber)) {
                String pasteOfRestriction = ResManager.loadKDString("数据类型、实际数不允许新增下级",
                        "DataTypeAction_0", "epm-eb-cube", new Object[0]);
                // The exception carries the add-new wording, while the interactive tip that
                // follows uses the paste wording.
                if (isOpenApi) {
                    throw new KDBizException(pasteOfRestriction);
                }
                getView().showTipNotification(ResManager.loadKDString("数据类型、实际数不允许粘贴下级",
                        "DataTypeAction_2", "epm-eb-cube", new Object[0]));
                return false;
            }
        } else {
            if (addChecker_BGMD.contains(memberNumber)) {
                String pasteOfRestriction = ResManager.loadKDString("数据类型、实际数、滚动预算不允许新增下级",
                        "DataTypeAction_1", "epm-eb-cube", new Object[0]);
                if (isOpenApi) {
                    throw new KDBizException(pasteOfRestriction);
                }
                getView().showTipNotification(ResManager.loadKDString("数据类型、实际数、滚动预算不允许粘贴下级",
                        "DataTypeAction_3", "epm-eb-cube", new Object[0]));
                return false;
            }
            // 滚动预算-子节点判断
            if (getDimInfo().getMember().getLongnumber().contains("!RollBudget!")) {
                // 如果选择的成员是滚动预算的下级成员，不能新增成员
                String pasteOfRestriction = ResManager.loadKDString("滚动预算的下级成员不允许新增下级。",
                        "DataTypeAction_4", "epm-eb-cube", new Object[0]);
                // Same descendant test as in add-new, but here an openapi caller receives an
                // exception.
                if (isOpenApi) {
                    throw new KDBizException(pasteOfRestriction);
                }
                getView().showTipNotification(ResManager.loadKDString("滚动预算的下级成员不允许粘贴下级。",
                        "DataTypeAction_5", "epm-eb-cube", new Object[0]));
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean verifyCut() {
        return super.verifyCut()
                && doVerifyCut();
    }

    private boolean doVerifyCut() {
        // A prefix match, so it covers RollBudget itself and every member below it, such as
        // "DataType!RollBudget!M1". Unlike add and paste, no model-type branch is involved.
        if (getDimInfo().getMember().getLongnumber().startsWith("DataType!RollBudget")) {
            // 预置成员不可以剪切
            if ("openapi".equals(this.getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不可移动预置成员。",
                        "DimMemBaseAction_45", "epm-eb-cube", new Object[0]));
            }
            getView().showTipNotification(ResManager.loadKDString("不可剪切预置成员。",
                    "DimMemBaseAction_6", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

}
