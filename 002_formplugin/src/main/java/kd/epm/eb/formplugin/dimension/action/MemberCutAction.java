/*
 * Checks whether a dimension member may be cut and, if so, stores the cut in the page cache and
 * logs it. The parent check runs first, then preset members are rejected, and so are members of
 * non-EB models that fail the decompose-adjust check. Each rejection clears the cutMemberIds cache
 * entry. doAction and afterAction add nothing to the parent.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class MemberCutAction extends MemberPermAction{

    public MemberCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
        @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
        @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();

        // The parent check may already have vetoed the action, so nothing further is checked.
        if(!isBeforeAction()){
            return;
        }

        String dimNumber = getDimInfo().getDimension().getNumber();
        long modelId = getDimInfo().getModel().getId();

        if(MemberSourceEnum.PRESET.getIndex().equals(getDimInfo().getMember().getMembersource())){
            // Open API callers get an exception instead of a tip, since they have no view to show
            // one in.
            if("openapi".equals(this.getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("不可移动预置成员。", "DimMemBaseAction_45", "epm-eb-cube", new Object[0]));
            }else {
                setBeforeAction(Boolean.FALSE);
                getView().showTipNotification(ResManager.loadKDString("不可剪切预置成员", "DimMemBaseAction_6", "epm-eb-cube",
                    new Object[0]));
                // Clearing the entry stops an earlier cut from surviving a rejected one.
                getPageCache().remove("cutMemberIds");
                return;
            }
        }


        IModelCacheHelper irModelCache = getModelCache(modelId);

        // 非EB模型需按分解调整规则校验，不通过时不能剪切
        if(!irModelCache.getModelobj().isModelByEB()){
            // A true result means the rule failed, so the cut is blocked.
            if(checkByDecomposeAdjust()){
                setBeforeAction(Boolean.FALSE);
                getPageCache().remove("cutMemberIds");
                return;
            }
        }

        if(isBeforeAction()) {
            // The entry holds the whole serialized DimManagerInfo as Base64, not just member ids.
            getPageCache().put("cutMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
            //记录日志
            String opName = ResManager.loadKDString("维度成员剪切", "MemberCutAction_0", "epm-eb-formplugin", new Object[0]);
            // The member appears as name-number, e.g. name Cash and number 1001 give Cash-1001.
            String opDescription = ResManager.loadResFormat("维度-%1，剪切维度成员及子成员-(%2)",
                "MemberCutAction_1", "epm-eb-formplugin", new Object[]{getDimInfo().getDimension().getName(),
                    getDimInfo().getMember().getName() + '-' +getDimInfo().getMember().getNumber()});
            writeLog(opName, opDescription);
        }else {
            getPageCache().remove("cutMemberIds");
        }
    }

    @Override
    public void doAction() {
        // Only the parent's behaviour runs here.
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
