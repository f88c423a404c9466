/*
 * Edits dimension parameter records. A new record takes its model and business model from custom
 * parameters, and its dimension picker is limited to business-model dimensions that have no
 * parameter yet, with BudgetPeriod always allowed. Save is blocked unless the number (for new
 * records only), the name and the offset pass their checks. After a successful save the data
 * entity is returned to the parent. The offset field is shown only for BudgetPeriod and stays
 * disabled.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * 维度参数编辑
 */
public class DimensionParameterEditPlugin extends AbstractBasePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// Model and business model must be set first, because setSelectDimension reads both ids
		// back from the model.
		getModel().setValue("model",getView().getFormShowParameter().getCustomParam("model"));
		getModel().setValue("bizmodel",getView().getFormShowParameter().getCustomParam("bizmodel"));
		setSelectDimension();
		AnalyseRptCommonService.copyAdd(getView(),getModel());
		this.getView().setEnable(false, "offset");
	}

	@Override
	public void afterLoadData(EventObject e) {
		// On a loaded record, number and dimension are locked.
		this.getView().setEnable(Boolean.FALSE, "number","dimension");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
		// Offset is hidden unless the dimension's number is BudgetPeriod, and also when no
		// dimension is selected.
		if(dimension == null || !"BudgetPeriod".equals(dimension.getString("number"))){
			this.getView().setVisible(Boolean.FALSE,"offset");
		}
		this.getView().setEnable(false, "offset");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof Save) {
			// Because of short-circuiting, the name check runs only after the other checks pass,
			// so at most one tip is shown.
			if (!isValidatorOk() || !checkNameOk()) {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		if ("save".equalsIgnoreCase(operateKey)) {
			// The whole data entity goes back to the parent only after a save operation completes.
			getView().returnDataToParent(getModel().getDataEntity());
		}
	}

	private boolean checkNameOk() {
		String name = this.getModel().getValue("name").toString();

		return AnalyseRptCommonService.nameFormatCheck(name, getView());
	}

	private boolean isValidatorOk() {
		// Number format and uniqueness are checked only outside EDIT status, since a loaded
		// record's number cannot be changed.
		if (!isEdit()) {
			String number = getModel().getValue("number").toString();
			boolean isCheck = AnalyseRptCommonService.numberFormatCheck(number, this.getView()) && AnalyseRptCommonService.numberOnlyCheck(number, getModelId(), (Long) this.getValue("bizmodel", "id"), "eb_dimensionparameter", this.getView());
			if (!isCheck) {
				return false;
			}
		}
		// An optionally signed integer from -100 to 100 is accepted, and zero is stored as an
		// empty string: "+5" stays "+5", "0" becomes "", while "150" or "abc" shows the tip and
		// blocks the save.
		String offset = this.getModel().getValue("offset").toString();
		if (StringUtils.isNotEmpty(offset)) {
			Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
			if(pattern.matcher(offset).matches()){
				long n = Long.parseLong(offset);
				if(n>=-100&&n<=100){
					if(n==0){
						offset ="";
					}
					getModel().setValue("offset",offset);
					return true;
				}
			}
			this.getView().showTipNotification(ResManager.loadKDString("偏移量格式错误，数字范围为【-100 — 100】。","DimensionParameterEditPlugin_1","epm-eb-formplugin",new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public Long getModelId(){
		return (Long) this.getValue("model", "id");
	}

	private boolean isEdit(){
		return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
	}

	private void setSelectDimension() {
		Long modelId = getModelId();
		Long bizmodelId = (Long)this.getValue("bizmodel", "id");

		{
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add("bizmodel", "=", bizmodelId);
			// Finds the parameters that already exist for this model and business model and
			// collects the ids of their dimensions.
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("eb_dimensionparameter", "id,dimension.id", qf.toArrays());
			Set<Long> hasExist = map.values().stream().map(m -> m.getLong("dimension.id")).collect(Collectors.toSet());

			IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
			List<Dimension> dimensionList = orCreate.getDimensionListByBusModel(bizmodelId);
			Set<Long> select = dimensionList.stream().map(BaseCache::getId).filter(id -> !hasExist.contains(id)).collect(Collectors.toSet());
			// BudgetPeriod is added back after the filter, so it stays selectable even when it
			// already has a parameter.
			select.add(orCreate.getDimension("BudgetPeriod").getId());

			BasedataEdit control = this.getControl("dimension");
			control.setQFilter(new QFilter("id", "in", select));
		}
	}

}
