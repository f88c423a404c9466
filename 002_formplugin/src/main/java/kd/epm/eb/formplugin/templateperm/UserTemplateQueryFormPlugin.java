/*
 * Drives the filter panel of the user template permission report. It hooks lookup (F7) opening on
 * five base-data fields to narrow them by model and by template type, or to refuse opening until a
 * user type is chosen. It pairs fields so only one of user or user group, and only one of budget
 * or apply template, is visible. Before a query runs, it checks that a model and at least one
 * user, group or template are chosen. On creation it prefills the model from a custom parameter or
 * from the user's saved choice. The page-cache entry "lastUserType" is written when the user type
 * changes and read by verifyQuery when the type is empty.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 用户模板权限查询报表
 */
public class UserTemplateQueryFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Only delegates; the filter checks are done in verifyQuery.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
	}
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		// Routes by field key; lookups on other fields open unchanged.
		switch (name) {
		case "selectmodel":
			setModelFilter(event);
			break;
		case "selectbudgettpt":
		case "selectapplytpt":
			setTemplateFilter(event,name);
			break;
		case "selectuser":
		case "selectusergroup":
			//校验选中的用户类型
			validUserType(event);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Cancelling the event stops the lookup from opening, so users or groups cannot be picked
	 * before a user type exists.
	 */
	private void validUserType(BeforeF7SelectEvent event) {
		String selectusertype = (String) getModel().getValue("selectusertype");
		if(StringUtils.isEmpty(selectusertype)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择用户类型", "UserTemplateQueryFormPlugin_1", "epm-eb-formplugin"));
			event.setCancel(true);
		}
	}

	private boolean validModel() {
		Long modelId = getModelId();
		// getModelId returns 0 when no model is chosen, so 0 stands for "not selected".
		if(modelId==0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系", "UserTemplateQueryFormPlugin_2", "epm-eb-formplugin"));
			return false;
		}
		return true;
	}

	private void setTemplateFilter(BeforeF7SelectEvent event,String key) {
		// Model is checked before template type; with both missing, only the model tip appears
		// because of short-circuit evaluation, and the lookup is cancelled either way.
		if(validModel() && validTemplateType()) {
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
			// Starts from the control's own filters and adds a model condition, so the list shows
			// only templates of the chosen model.
			List<QFilter> qFilterList = ((BasedataEdit)getControl(key)).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>(16);
			}
			qFilterList.add(new QFilter("model", "=", getModelId()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			showParameter.setShowUsed(false);
			showParameter.setShowApproved(false);	
			// Apply-template lookups get their own caption, while budget-template lookups receive
			// the model id as the custom parameter "analysis.modelId" instead.
			if("selectapplytpt".equals(key)) {
				showParameter.setCaption(ResManager.loadKDString("申报模板列表", "UserTemplateQueryFormPlugin_3", "epm-eb-formplugin"));
			}else {
				showParameter.setCustomParam("analysis.modelId", getModelId());
			}			
			event.setFormShowParameter(showParameter);
		}else {
			event.setCancel(true);
		}
	}
	private boolean validTemplateType() {
		String selecttemplatetype = (String) getModel().getValue("selecttemplatetype");
		if(StringUtils.isEmpty(selecttemplatetype)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择模板类型", "UserTemplateQueryFormPlugin_4", "epm-eb-formplugin"));
			return false;
		}
		return true;
	}
	private void setModelFilter(BeforeF7SelectEvent event) {
		ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
		List<QFilter> qFilterList = ((BasedataEdit)getControl("selectmodel")).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		// The lookup filters are combined from the view-based model filter from ModelUtil, an
		// application-type, status "C" and enable-not-"0" condition, and an id list of permitted
		// models, each added as a separate filter.
		qFilterList.addAll(ModelUtil.getModelFilter(getView()));
		
		//按应用类型、状态和启用过滤体系
		QFilter qFilter = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BG.getIndex()});
		qFilter.and("status", "=", "C").and("enable", "!=", "0");
		qFilterList.add(qFilter);
		
		Set<Long> modelIds = ModelUtil.getModelIds(getView(),true);
		QFilter qIds = new QFilter("id", "in", modelIds);
		qFilterList.add(qIds);
		
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));	
		// Preselects the current model row; 0 is passed when none is chosen.
		showParameter.setSelectedRow(getModelId());
		event.setFormShowParameter(showParameter);
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		String userType = filterInfo.getString("selectusertype");
		DynamicObject model = filterInfo.getDynamicObject("selectmodel");
		
		DynamicObjectCollection user = filterInfo.getDynamicObjectCollection("selectuser");
		DynamicObjectCollection userGroup = filterInfo.getDynamicObjectCollection("selectusergroup");
		
		DynamicObjectCollection budgetTemplate = filterInfo.getDynamicObjectCollection("selectbudgettpt");
		DynamicObjectCollection applyTemplate = filterInfo.getDynamicObjectCollection("selectapplytpt");
		
		// A model is always required, whatever the user type.
		if(model==null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系", "UserTemplateQueryFormPlugin_2", ""));
			return false;
		}
		// For a known user type, at least one entry of that type or of either template list must
		// be chosen.
		if("bos_user".equals(userType)) {
			if(CollectionUtils.isEmpty(user) && CollectionUtils.isEmpty(budgetTemplate) && CollectionUtils.isEmpty(applyTemplate)) {
				getView().showTipNotification(ResManager.loadKDString("至少选择一个用户或者模板进行查询", "UserTemplateQueryFormPlugin_5", "epm-eb-formplugin"));
				return false;
			}
		}else if("bos_usergroup".equals(userType)) {
			if(CollectionUtils.isEmpty(userGroup) && CollectionUtils.isEmpty(budgetTemplate) && CollectionUtils.isEmpty(applyTemplate)) {
				getView().showTipNotification(ResManager.loadKDString("至少选择一个用户组或者模板进行查询", "UserTemplateQueryFormPlugin_6", "epm-eb-formplugin"));
				return false;
			}
		}else if(StringUtils.isEmpty(userType)){//用户类型为空时，按上次选择的用户类型校验
			String lastUserType = getPageCache().get("lastUserType");
			if("bos_user".equals(lastUserType)) {
				if(CollectionUtils.isEmpty(budgetTemplate) && CollectionUtils.isEmpty(applyTemplate)) {
					getView().showTipNotification(ResManager.loadKDString("至少选择一个用户或者模板进行查询", "UserTemplateQueryFormPlugin_5", "epm-eb-formplugin"));
					return false;
				}
			}else if("bos_usergroup".equals(lastUserType)) {
				if(CollectionUtils.isEmpty(budgetTemplate) && CollectionUtils.isEmpty(applyTemplate)) {
					getView().showTipNotification(ResManager.loadKDString("至少选择一个用户组或者模板进行查询", "UserTemplateQueryFormPlugin_6", "epm-eb-formplugin"));
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Initial layout: user and budget template fields shown, user group and apply template
		// fields hidden, and "configurereport" hidden.
		getView().setVisible(false, "configurereport");
		getView().setVisible(false, "selectusergroup","selectapplytpt");
		getView().setVisible(true, "selectuser","selectbudgettpt");

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		if(customParams!=null){
			Object model = customParams.get("model");
			// The model parameter is parsed as a long, so a non-numeric value throws
			// NumberFormatException. A missing value or 0 falls back to the user's saved model
			// selection.
			if(model!=null && Long.parseLong(String.valueOf(model))!=0L){
				this.getModel().setValue("selectmodel",model);
			}else {
				UserSelectModel selectmodel = UserSelectUtil.getUserSelectAfterCreateNewData(getView(),"selectmodel",false);
				Long modelId=selectmodel.getModel();
				// The saved selection is applied only when it is non-null and nonzero, leaving the
				// field empty otherwise.
				if (modelId!=null && modelId!=0){
					this.getModel().setValue("selectmodel",modelId);
				}
			}
		}
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("selectusertype".equals(name)) {
			//用户类型的值改变时，将用户或用户组给清空
			getModel().setValue("selectuser", null);
			getModel().setValue("selectusergroup", null);
			
			// The pre-change type is cached for verifyQuery, which uses it only when the new type
			// is empty.
			String oldValue = (String)e.getChangeSet()[0].getOldValue();
			//将变化前的值缓存，用来作为是否填写了用户或用户组的记录
			getPageCache().put("lastUserType", oldValue);
			//控制用户和用户组的显示隐藏
			String selectusertype = (String) getModel().getValue("selectusertype");
			if("bos_user".equals(selectusertype)) {
				getView().setVisible(true, "selectuser");
				getView().setVisible(false, "selectusergroup");
			}else if("bos_usergroup".equals(selectusertype)) {
				getView().setVisible(false, "selectuser");
				getView().setVisible(true, "selectusergroup");
			}
		}else if("selectmodel".equals(name)) {
			//清空预算模版和申报模版
			getModel().setValue("selectapplytpt",null);
			getModel().setValue("selectbudgettpt", null);
			Long modelId = getModelId();
			if(modelId==0) {
				getView().showTipNotification(ResManager.loadKDString("体系不能为空", "UserTemplateQueryFormPlugin_7", "epm-eb-formplugin"));
			}
		}else if("selecttemplatetype".equals(name)) {
			//清空预算模版和申报模版
			getModel().setValue("selectbudgettpt",null);
			getModel().setValue("selectapplytpt",null);
			//控制预算模版和申报模版的显示隐藏
			String selecttemplatetype = (String) getModel().getValue("selecttemplatetype");
			if("0".equals(selecttemplatetype)) {//预算模版
				getView().setVisible(true, "selectbudgettpt");
				getView().setVisible(false, "selectapplytpt");
			}else if("1".equals(selecttemplatetype)) {//申报模版
				getView().setVisible(false, "selectbudgettpt");
				getView().setVisible(true, "selectapplytpt");
			}
		}
		
	}
	
	@Override
    public void registerListener(EventObject e) {
		// Only these five fields get the lookup hook; a key with no matching control is skipped by
		// the null check in registerBeforeF7.
		registerBeforeF7("selectmodel",
				         "selectbudgettpt",
				         "selectapplytpt",
				         "selectuser",
				         "selectusergroup");
	}
	

    private void registerBeforeF7(String... names) {
        for (String name : names) {
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(name);
            if(basedataEdit!=null){
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }
    
    /**
     * Returns 0 instead of null so callers can compare against 0 directly.
     */
    private Long getModelId() {
		DynamicObject model = (DynamicObject)getModel().getValue("selectmodel");
		if(model!=null) {
			return model.getLong("id");
		}
		return 0L;
	}
    
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
		super.afterSetModelValue(scheme);
		String userType = scheme.getString("selectusertype");
		String templateType = scheme.getString("selecttemplatetype");
		setVisible(userType,templateType);
	}

	/**
	 * Values other than the listed ones leave the current visibility of that pair unchanged.
	 */
	private void setVisible(String userType, String templateType) {
		//用户和模板类型按保存的方案显示隐藏
        if("bos_user".equals(userType)) {
			getView().setVisible(true, "selectuser");
			getView().setVisible(false, "selectusergroup");
		}else if("bos_usergroup".equals(userType)) {
			getView().setVisible(false, "selectuser");
			getView().setVisible(true, "selectusergroup");
		}
        
		if("0".equals(templateType)) {//预算模版
			getView().setVisible(true, "selectbudgettpt");
			getView().setVisible(false, "selectapplytpt");
		}else if("1".equals(templateType)) {//申报模版
			getView().setVisible(false, "selectbudgettpt");
			getView().setVisible(true, "selectapplytpt");
		}
	}
	
}
