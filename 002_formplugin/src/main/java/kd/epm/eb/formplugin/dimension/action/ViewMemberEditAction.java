/*
 * Opens the view-member form as a modal edit dialog for the member currently selected on the
 * dimension page. The member's ID is passed as the record key, and the model, dimension and view
 * IDs are passed as custom parameters. The dialog's close result is routed to this action's close
 * callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度页面-视图成员-编辑
 *
 */
public class ViewMemberEditAction extends MemberEditAction{

	public ViewMemberEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
			@NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
		super(view, plugin, dataModel, pageCache, dimInfo);
	}

	/**
	 * This permission hook is overridden to return a constant false, and the base edit action
	 * decides what that result means.
	 */
	@Override
	protected boolean verifyPerm() {
		return false;
	}
	
	@Override
    public void doAction(){
    	super.doAction();
    }
	
	@Override
	protected void $doAction() {
		
		// All four IDs come from the shared DimManagerInfo, so they describe whatever member the
		// page has selected when the action runs.
		long modelId = this.getDimInfo().getModelId();
		long dimensionId = this.getDimInfo().getDimensionId();
		long viewId= this.getDimInfo().getViewId();
		
		long selectMemberId = this.getDimInfo().getMemberId();
		
		Map<String, Object> openParameter = new HashMap<>();
		openParameter.put("formId", "eb_viewmember");//打开界面标识
		// The selected member ID goes in as a string primary key, so the eb_viewmember form opens
		// that existing record rather than a new one.
		openParameter.put("pkId", String.valueOf(selectMemberId));
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The caption fills the localized "%1成员" template with the current view's name.
		showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0", "epm-eb-formplugin",getDimInfo().getView().getName()));
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCustomParam("model", modelId);//体系ID
		showParameter.setCustomParam("dimensionId", dimensionId);//维度ID
		showParameter.setCustomParam("viewId", viewId);//视图ID
		
		// The callback is set before showForm because it has to be attached to the parameters when
		// the form opens.
		showParameter.setCloseCallBack(this.getCloseBack());
		getView().showForm(showParameter);//打开界面
	}
}
