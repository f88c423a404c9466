/*
 * Copies a dimension view by reusing the add-new flow. beforeAction blocks the action and shows a
 * tip when the current view id counts as null to IDUtils; the tip text refers to system preset
 * views. Otherwise the inherited form opens with copyViewId set and a copy caption.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class ViewCopyAction extends ViewAddNewAction{
    public ViewCopyAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        Long viewId = this.getDimInfo().getViewId();
        // Clearing the before-action flag is how the base action is told not to proceed.
        if (IDUtils.isNull(viewId)){
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("不可复制系统预置视图内容", "DimensionManagerList_73", "epm-eb-formplugin"));
        }
    }

    @Override
    protected FormShowParameter getFormShowParameter(){
        // Inherits the form id choice, the add-new status, the model, dimension and view
        // parameters and the modal style, then adds the source view id and replaces the caption.
        FormShowParameter showParameter = super.getFormShowParameter();
        showParameter.setCustomParam("copyViewId", getDimInfo().getViewId());
        showParameter.setCaption(ResManager.loadKDString("维度视图 - 复制", "ViewCopyAction_0", "epm-eb-formplugin"));
        return showParameter;
    }

    @Override
    protected CloseCallBack getCloseBack() {
        // Uses the same callback key as adding a view, so the plugin handles a closed copy form
        // the same way as a closed add form.
        return new CloseCallBack(getPlugin(), "addViewCloseBack");
    }
}
