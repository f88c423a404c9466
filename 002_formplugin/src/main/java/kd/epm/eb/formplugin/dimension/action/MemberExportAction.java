/*
 * Exports the current dimension's members to a file and starts a browser download. doAction
 * requires a selected dimension and then chooses a catalog id. Change-type dimensions in non-EB
 * models use the view id, and the Account dimension uses the model's default eb_dataset. It asks
 * DimensionFactory for the export plugin that matches the member entity and pushes the returned
 * URL to the client as a download action.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.DimensionFactory;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员工具条导出
 *
 */
public class MemberExportAction extends BaseOperationAction {
    public MemberExportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        DimensionInfo dimension = getDimInfo().getDimension();
        if (dimension == null) {
            setDoAction(false);
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionManagerList_22", "epm-eb-formplugin"));
            return;
        }

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        String dimensionName = getDimInfo().getDimension().getName();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String memberKey = getDimInfo().getDimension().getMembermodel();

        // Stays 0 unless one of the two cases below applies, e.g. a user-defined dimension in an
        // EB model exports with catalog 0.
        Long cataId = 0L;
        boolean isEB = getModelCache(modelId).getModelobj().isModelByEB();
        // The view only matters for change-type dimensions in models that are not EB models.
        if (!isEB && ((BaseDimensionManager) getPlugin()).isChangeType(getDimInfo())) {
            cataId = getViewId(getDimInfo());
        }
        // For Account, the default dataset id replaces any earlier value when a default exists;
        // without one the earlier value is kept.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            DynamicObject defDataset = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            if (defDataset != null) {
                cataId = defDataset.getLong("id");
            }
        }

        try {
            DimMemberExportBasePlugin exportBase = DimensionFactory.getDimMemExportPlugin(memberKey, dimensionId, dimensionNumber, dimensionName, getBizAppId(), modelId, cataId);
            String url = exportBase.exportData();
            // An empty URL ends the action silently, with no download and no message.
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
                viewProxy.addAction("download", url);
            }
        } catch (Exception e) {
            // Any failure is rethrown as a business exception that carries only the original
            // message.
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 取视图Id
     */
    protected Long getViewId(DimManagerInfo dimInfo) {
        // A missing view or a null view id falls back to the model's base view for this dimension.
        Long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0L;
        if (IDUtils.isNull(viewId)) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(dimInfo.getModel().getId(), dimInfo.getDimension().getId());
        }
        return viewId;
    }
}
