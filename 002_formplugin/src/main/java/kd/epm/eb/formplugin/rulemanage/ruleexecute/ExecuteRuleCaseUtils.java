/*
 * Opens the rule execution scheme form, eb_executerulebycase, from a given view. The
 * ExecuteRuleCasePojo is passed as JSON under its class name as the custom param key. The new form
 * opens as a main tab in add-new status and sends the supplied close callback back to the caller.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

public class ExecuteRuleCaseUtils {
	
	public static final String eb_executerulebycase = "eb_executerulebycase";
	/**
	 * The entity that BizruleFilterEdit checks for duplicate numbers within a model.
	 */
	public static final String eb_bizruledimfilter = "eb_bizruledimfilter";
	
	public static void open(IFormView formView,ExecuteRuleCasePojo executeRuleCasePojo,CloseCallBack closeCallBack) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(ExecuteRuleCaseUtils.eb_executerulebycase);
		formShowParameter.setParentPageId(formView.getPageId());
		formShowParameter.setCustomParam(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(executeRuleCasePojo));
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("规则执行方案", "bizRuleGroupListPlugin_14", "epm-eb-formplugin", new Object[0]));
		// The page id joins the form id to the parent's page id, so one parent maps to one page
		// id. A second call finds that page below, activates it and sends the form action instead
		// of opening another.
		formShowParameter.setPageId(formShowParameter.getFormId() + formView.getPageId());
		formShowParameter.setCloseCallBack(closeCallBack);
		IFormView activateFormView = formView.getView(formShowParameter.getPageId());
		if (activateFormView != null) {
			activateFormView.activate();
			formView.sendFormAction(activateFormView);
        } else {
        	formView.showForm(formShowParameter);
		}
	}

}
