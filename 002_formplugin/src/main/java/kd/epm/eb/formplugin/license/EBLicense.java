/*
 * Gates the opening of planning forms behind license checks. ebPreOpen takes the real form id from
 * the open event (the listed bill form for generic list pages) and the app id. It routes eb, bgm,
 * bgmd and bgrp to checkLicense, and bgc to checkcharacter. Both checks return null when the form
 * is not on their lists, which lets the form open. A non-null result without a license cancels the
 * opening with the result's message. The methods are default methods and keep no state.
 */
package kd.epm.eb.formplugin.license;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public interface EBLicense {

	/** 描   述:bgc特征级检查*/
	default LicenseCheckResult checkcharacter(String formId){
		LicenseCheckResult re = null;
		List<String> keys = Arrays.asList( "eb_versioncontrollist", "eb_dimmaterulelist" , "eb_dimmembermappinglist" , "eb_billlist" , "eb_bgcontrolporcesslist" , "eb_parametercontrolset" , "eb_centralized_lists", "eb_controldimlist","eb_rulecontrollist");
		if (keys.contains(formId)) {
			String productVersion = LicenseServiceHelper.getProductVersion();
			if (!"5.0".equals(productVersion)) {
				re = LicenseServiceHelper.checkPerformGroup("PRO_BGC");
			}
		}
		return re;
	}


	/** 描   述:eb,bgm,bgmd,bgrp插件相关权限 */
	default LicenseCheckResult checkLicense(String appId ,String formId){
		LicenseCheckResult re = null;
		List<String> ebkeys = Arrays.asList("eb_adjustbilllist", "eb_adjpstbilllist", "eb_schemelist", "eb_sharedimensiondatalist", "eb_periodvariable", "eb_integration", "eb_integration_out", "eb_dim_membermap"
				, "eb_offsetentry_addnew", "eb_templatelist_bg","eb_dimensionmanagerlist", "eb_model_list", "eb_datalocklist", "eb_collectionconfiglist","eb_collectionexecutelist","eb_approvebill","bgmd_datalocklist_nbg"
				,"eb_examinelist_nbg","eb_integrationlist_nbg","eb_integrationoutlist_nbg","eb_sharedimension_nbg","bgm_adjustrule","eb_adjustbill_nbg","eb_adjpstbill_nbg","eb_adjustbill","eb_adjpstbill","eb_ebdimmembermaplist"
				,"bgm_adjustbill","bgm_adjpstbill","eb_executeanalyselist_nbg","eb_versioncopyschemel_nbg","eb_datavalidationlist_nbg","eb_currencyconverlist_nbg","eb_cryconvertlogshow_nbg"
				,"eb_ebrptschemelist_nbg","epm_dimensionmanager_nbg","eb_modeltransfer_nbg","eb_templatelist_nbg","eb_bizrulegrouplist2_nbg","epm_variablemanager_nbg","eb_integrationmaplist_nbg","eb_qinganalysisdslist_nbg"
				,"eb_rptpreparation_nbg");
		List<String> bgmdkeys = Arrays.asList("eb_examinelist", "epm_model", "eb_integrationlist", "eb_integrationoutlist", "eb_integration_maplist", "eb_dim_membermaplist", "eb_sharedimension", "eb_bizrulegrouplist2", "eb_modeltransfer"
				,"eb_taskhome", "eb_taskdecompose", "eb_examinelist", "eb_periodvariable", "eb_broadcaselist", "eb_offsetrule_list", "eb_currencyconvertlist", "eb_currencyconvertlogshow", "eb_templatelist", "eb_appscenariolist"
				, "eb_businessmodellist", "eb_datasetlist", "epm_model", "epm_dimensionmanager", "eb_receiveparameterlist", "eb_rollbudget", "epm_variablemanager", "eb_datasetlist", "epm_model", "epm_dimensionmanager"
				, "bgmd_datalocklist", "eb_analyserpttemplatelist", "eb_rptschemelist","eb_decompose_scheme","eb_qinganalysisds_list","eb_applytemplatelist","eb_bgapplyhome","eb_fixedvaluelist","eb_decomposescheme",
				"eb_bgdecomposelist","eb_applyschedulequery","eb_centralappplanlist","eb_cenappbilllist","eb_bgrejectbilllist","eb_billrejectconfiglist","eb_centralschemelist","eb_rpa_integration_list","eb_rpa_scheme");
		List<String> bgmkeys = Arrays.asList("eb_taskmonitor_pandect", "eb_datauploadscheme", "eb_modelupload", "bgm_adjpstbilllist", "bgm_adjustbilllist", "eb_offsetentry", "eb_approvebill", "eb_executetask","bgm_adjustrule","bgm_adjustbill","bgm_adjpstbill"
				,"eb_reportquery_new","eb_analysiscanvaslist","bgm_rptpreparation","eb_mydecompose_task","eb_executeanalyselist","eb_analysereportlist","eb_versioncopyschemelist","eb_datavalidationlist","bgm_targetschemelist");
		List<String> bgrpkeys = Arrays.asList( "bgm_adjustbill", "bgm_adjpstbill","eb_executeanalyselist");
		if (ebkeys.contains(formId) && "eb".equals(appId)) {
			Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
			re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_executeanalyze", userId);
		} else if (bgmdkeys.contains(formId) && "bgmd".equals(appId)) {
			Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
			re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
		} else if (bgmkeys.contains(formId) && "bgm".equals(appId)) {
			Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
			re = LicenseServiceHelper.checkByAppAndBizObj(appId, "eb_reportqueryprocess", userId);
		}else if (bgrpkeys.contains(formId) && "bgrp".equals(appId)) {
			Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
			// The bgrp branch passes the app's id from the metadata cache rather than the app id
			// string the other branches pass.
			AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
			re = LicenseServiceHelper.checkByAppAndBizObj(appInfo.getId(), "bgm_rptpreparation", userId);
		}
		return re;
	}

	default void ebPreOpen(PreOpenFormEventArgs e) {
		FormShowParameter fs = (FormShowParameter) e.getSource();
		// Right is granted up front, so opening goes ahead unless a failed license check below
		// cancels it.
		fs.setHasRight(true);
		String formId = fs.getFormId();

		// A generic list page reports "bos_list" as its form id, while the key lists hold the bill
		// form ids, so the listed bill form replaces formId. The cast assumes such a page's source
		// is a ListShowParameter.
		if (formId.equals("bos_list")) {
			ListShowParameter source = (ListShowParameter) e.getSource();
			formId = source.getBillFormId();
		}

		String appId = e.getFormShowParameter().getAppId();
		LicenseCheckResult re = null;
		if ("eb".equals(appId) || "bgm".equals(appId)
				|| "bgmd".equals(appId) || "bgrp".equals(appId)) {
			re = checkLicense(appId, formId);
		} else if ("bgc".equals(appId)) {
			re = checkcharacter(formId);
		}
		// A null result means the form was not subject to a check and opens normally.
		if (re != null) {
			if (!re.getHasLicense()) {
				e.setCancel(true);
				e.setCancelMessage(re.getMsg());
			}
		}
	}
}
