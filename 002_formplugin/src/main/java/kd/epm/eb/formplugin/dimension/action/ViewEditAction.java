/*
 * Opens the view-editing form by reusing the add-view action. It blocks a null view id, adds the
 * current view id as the "viewId" custom parameter, sets an edit caption, and sends the close
 * callback to "editViewCloseBack" on the plugin.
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

/**
 * @description :  修改视图
 */
public class ViewEditAction extends ViewAddNewAction {

	public ViewEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
		super(view, plugin, dataModel, pageCache, dimInfo);
	}

	@Override
	public void beforeAction() {
		super.beforeAction();
		if (!isBeforeAction()) {
			return;
		}
		Long viewId = getDimInfo().getViewId();
		// A null view id is treated as the system preset view and cannot be edited. The action is
		// vetoed, but the method does not return early, since nothing follows.
		if (IDUtils.isNull(viewId)) {
			this.setBeforeAction(false);
			getView().showTipNotification(ResManager.loadKDString("不可修改系统预置视图内容", "DimensionManagerList_9", "epm-eb-formplugin", new Object[0]));
		}

	}

	@Override
	protected FormShowParameter getFormShowParameter() {
		FormShowParameter showParameter = super.getFormShowParameter();
		showParameter.setCustomParam("viewId", getDimInfo().getViewId());
		showParameter.setCaption(ResManager.loadKDString("维度视图 - 修改", "DimensionManagerList_44", "epm-eb-formplugin", new Object[0]));
		return showParameter;
	}

	@Override
	protected CloseCallBack getCloseBack() {
		return new CloseCallBack(getPlugin(), "editViewCloseBack");
	}
}
