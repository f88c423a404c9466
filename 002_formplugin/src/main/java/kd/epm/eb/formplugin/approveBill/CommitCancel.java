/*
 * Withdraws the submission of the approval bills tied to a set of report templates and reports the
 * outcome on the form view. The constructor takes its view from the plugin. cancelCommit collects
 * the bill ids and refuses to go on when the bill's organisation differs from the submitting one.
 * Otherwise doUnsubmit runs the unsubmit01 operation on eb_approvebill.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

public class CommitCancel {
	private IFormView formView = null;
	private IFormPlugin formPlugin = null;
	public CommitCancel(IFormPlugin formPlugin){
		this.formPlugin = formPlugin;
		// Any plugin that is not an IReportBySchemePlugin is cast to IBgTaskExecutePlugin, so a
		// plugin of neither type throws ClassCastException here.
		formView = formPlugin instanceof IReportBySchemePlugin ? ((IReportBySchemePlugin)formPlugin).getView() : ((IBgTaskExecutePlugin)formPlugin).getView();
	}

	/**
	 * 撤销提交
	 * @param bgmBill
	 */
	public void cancelCommit(ApproveBillSubMitInfo bgmBill){
		// The cancel goes ahead only when at least one collected id is positive. A null or empty
		// set, or a set holding only zero or negative ids, shows the nothing-to-withdraw tip
		// instead.
		Set<Long> approveBillIds = ApproveBillCommon.getApproveBillIds(bgmBill.getRptTemps());
		//判断当前的提交单据的提交人的组织和申报单据上的组织是否一样
		if(approveBillIds != null && approveBillIds.size() > 0
				&& approveBillIds.parallelStream().filter(e -> e.compareTo(0L) > 0).count() > 0){
			if(checkParentSubmit(approveBillIds,bgmBill)){
				formView.showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveBillStatusCheck_02", "epm-eb-business", new Object[0]));
				return;
			}
			doUnsubmit(bgmBill, approveBillIds.toArray());
		}else{
			formView.showTipNotification(ResManager.loadKDString("没有需要撤销提交的单据。", "CommitCancel_02", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * Reads eborgid from the one eb_approvebill row that queryOne returns for these ids and
	 * compares it with the submitting org. It returns true, which blocks the cancel, only when the
	 * two differ. When no row matches it returns false and the cancel proceeds.
	 */
	private Boolean checkParentSubmit(Set<Long> approveBillIds,ApproveBillSubMitInfo bgmBill){
		QFilter qFilter = new QFilter("id","in",approveBillIds);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill","eborgid",qFilter.toArray());
		if (dynamicObject == null){
			return false;
		}
		Long billOrgId = dynamicObject.getLong("eborgid");
		ApproveBillSubMitDim approveBillSubMitDim = bgmBill.getSubmitDims();
		Long subOrgId = approveBillSubMitDim.getOrgId();
		// longValue compares the boxed ids by value; a null id on either side would throw on
		// unboxing.
		if (subOrgId.longValue() == billOrgId.longValue()){
			return false;
		}
		return true;
	}



	/**
	 * Runs unsubmit01 with the bgm app id and the fromreport flag. Success shows a short notice;
	 * failure shows the full OperationResult so that each bill's error reaches the user.
	 */
	private void doUnsubmit(ApproveBillSubMitInfo bgmBill, Object[] approveBills) {
		if(approveBills == null || approveBills.length == 0) return;
		OperateOption op = OperateOption.create();
		op.setVariableValue("currbizappid", "bgm");
		op.setVariableValue("fromreport", "fromreport");
		OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", approveBills, op);
		if(operationResult.isSuccess()){
			formView.showSuccessNotification(ResManager.loadKDString("撤销成功", "CommitCommand_0", "epm-eb-formplugin", new Object[0]));
		}else{
			formView.showOperationResult(operationResult);
		}
	}

}
