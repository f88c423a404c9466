/*
 * Opens the edit form of the selected dimension. doAction shows the epm_dimension form as a modal
 * in edit status, loaded by the dimension's id and given the model id as the custom parameter
 * model. When the modal closes, the plugin receives the close callback editDimCloseBack.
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
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑维度
 */
public class DimEditAction extends BaseOperationAction {

    public DimEditAction(@NotNull IFormView view,
                         @NotNull IFormPlugin plugin,
                         @NotNull IDataModel dataModel,
                         @NotNull IPageCache pageCache,
                         @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(this.getDimInfo().getDimension().getId());
        showParameter.setFormId("epm_dimension");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCaption(ResManager.loadKDString("维度 - 编辑", "EbDimensionManagerList_6", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("model", this.getDimInfo().getModel().getId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback targets the plugin, not this action, so any reload after editing happens in
        // the plugin's close handler.
        CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "editDimCloseBack");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

}
