/*
 * Opens the modal form for adding a custom dimension to a model after checking dimension limits.
 * doAction first lets the base raise its flag, then clears it when the model already has too many
 * user-defined dimensions or too many dimensions in all. Only when the flag is still raised does
 * it show "epm_dimension" in add-new mode, with a close callback to the plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class DimAddNewAction extends BaseOperationAction {

    public DimAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();

        long modelId = getDimInfo().getModel().getId();

        IModelCacheHelper svHelper = getModelCache(modelId);
        // EB models check only the user-defined count; other models also check the total count.
        if (svHelper.getModelobj().isModelByEB()) {
            int userDimSize = DimensionServiceHelper.queryAllUserDefineDimension(modelId, "id").size();
            //自定义维度数量校验
            if (userDimSize > 5) {
                setDoAction(false);
                getView().showTipNotification(ResManager.loadKDString("自定义维度不能超过6个", "EbDimensionManagerList_5", "epm-eb-formplugin"));
            }
        } else {
            if (NewEbAppUtil.isNewEbModel(modelId)) {
                int userDimSize = DimensionServiceHelper.queryAllUserDefineDimension(modelId, "id").size();
                if (userDimSize > 5) {
                    setDoAction(false);
                    getView().showTipNotification(ResManager.loadKDString("自定义维度不能超过6个", "EbDimensionManagerList_5", "epm-eb-formplugin"));
                }
            }

            //判断该模型下维度总和不超过50
            int dimSize = DimensionServiceHelper.queryAllDim(modelId, "id").size();
            // 51 or more dimensions block the add. In this branch both tips can show if both
            // limits are reached.
            if (dimSize > 50) {
                setDoAction(false);
                getView().showTipNotification(ResManager.loadKDString("维度总和不能超过50", "DimensionManagerList_5", "epm-eb-formplugin"));
            }
        }

        if (isDoAction()) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epm_dimension");
            showParameter.setCaption(ResManager.loadKDString("自定义维度 - 新增", "EbDimensionManagerList_4", "epm-eb-formplugin"));
            showParameter.setCustomParam("model", modelId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            // When the dialog closes, the plugin's close handler receives the action id
            // "addDimCloseBack".
            CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "addDimCloseBack");
            showParameter.setCloseCallBack(closeCallBack);

            getView().showForm(showParameter);
        }
    }

}
