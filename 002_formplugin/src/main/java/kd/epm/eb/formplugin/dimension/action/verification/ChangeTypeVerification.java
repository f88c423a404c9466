/*
 * Guards member operations on the change-type dimension. Add-new, cut and paste each run the
 * inherited check first and join it with a dimension-specific check by &&, so the specific check
 * runs only when the inherited one passes. Each specific check compares either the selected
 * member's number with a fixed set of preset numbers, or its parent's number with "ActualChanges"
 * from the model cache. A refusal shows a tip on the view and returns false. Paste instead throws
 * KDBizException when the business entity number is "openapi", so API callers get an exception
 * rather than false.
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
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class ChangeTypeVerification extends BaseMemberVerification {

    /**
     * Preset numbers that must not receive children by add-new or paste. It is filled once in the
     * static block and only read afterwards. Matching is exact and case-sensitive on the member
     * number.
     */
    private static final Set<String> addChecker = new HashSet<>();

    static {
        //本期、期初、期末、本年累计、预算控制
        addChecker.add("EndingBalance");
        addChecker.add("CurrentPeriod");
        addChecker.add("BOP");
        addChecker.add("YTD");
        addChecker.add("EBChanges");
        //占用、执行
        addChecker.add("Occupation");
        addChecker.add("Execute");
        //预算控制
        addChecker.add("ControlChanges");
        //数据采集
        addChecker.add("DataIntegration");
    }

    public ChangeTypeVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew()
                && doVerifyAddNew();
    }

    private boolean doVerifyAddNew() {
        long modelId = getDimInfo().getModel().getId();
        IModelCacheHelper modelCache = getAction().getModelCache(modelId);
        // A model flagged isModelByEB refuses every add-new here, before any number or parent test
        // runs.
        if (modelCache.getModelobj().isModelByEB()) {
            getView().showTipNotification(ResManager.loadKDString("该维度不能新增成员。", "ChangeTypeAction_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        if (addChecker.contains(getDimInfo().getMember().getNumber())) {
            String tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算控制、数据采集不允许新增下级", "ChangeTypeAction_3",
                    "epm-eb-formplugin", new Object[0]);
            // When the dimension info has no view id, the tip switches to the longer message list;
            // the outcome is the same refusal either way.
            if (IDUtils.isNull(getDimInfo().getViewId())) {
                tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级", "ChangeTypeAction_0",
                        "epm-eb-formplugin", new Object[0]);
            }
            getView().showTipNotification(tips);
            return false;
        }

        IModelCacheHelper modelCacheHelper = getAction().getModelCache(getDimInfo().getModel().getId());
        long parentId = getDimInfo().getMember().getParentId();
        // The parent is looked up in the ChangeType dimension by parent id. If it is not in the
        // cache, the result is null and this test passes.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), parentId);
        if (member != null && ("ActualChanges".equals(member.getNumber()))) {
            getView().showTipNotification(ResManager.loadKDString("实际数初始化下级不允许新增下级", "DataSetListPlugin_74",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    protected boolean verifyCut() {
        return super.verifyCut()
                && doVerifyCut();
    }

    private boolean doVerifyCut() {
        long modelId = getDimInfo().getModel().getId();
        long parentId = getDimInfo().getMember().getParentId();
        IModelCacheHelper modelCache = getAction().getModelCache(modelId);
        Member parentMember = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), parentId);
        // Only the immediate parent is tested. A member two levels below "ActualChanges" can still
        // be cut.
        if (parentMember != null && ("ActualChanges".equals(parentMember.getNumber()))) {
            getView().showTipNotification(ResManager.loadKDString("实际数初始化下级不允许剪切", "DimensionManagerList_63",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste()
                && doVerifyPaste();
    }

    private boolean doVerifyPaste() {
        // Unlike add-new, paste has no model-type test; only the target member's number is checked
        // against the preset set.
        if (addChecker.contains(getDimInfo().getMember().getNumber())) {
            String tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算控制、数据采集不允许新增下级", "ChangeTypeAction_3",
                    "epm-eb-formplugin", new Object[0]);
            if (IDUtils.isNull(getDimInfo().getViewId())) {
                tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级", "ChangeTypeAction_0",
                        "epm-eb-formplugin", new Object[0]);
            }
            // Checked before the tip, so an openapi caller never sees a notification and gets the
            // chosen message as an exception instead.
            if ("openapi".equals(this.getBizEntityNumber())) {
                throw new KDBizException(tips);
            }
            getView().showTipNotification(tips);
            return false;
        }
        return true;
    }


}
