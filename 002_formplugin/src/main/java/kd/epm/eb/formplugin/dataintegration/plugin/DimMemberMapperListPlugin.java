/*
 * Scopes the list of dimension member mappings to the model chosen in the "model" F7 field. The
 * initial model comes from the user's saved selection, and each later change is saved back before
 * the list is cleared and reloaded. setFilter limits rows to srcmodel equal to getModelId.
 * getModelId returns 0 when no model is chosen, and beforeDoOperation treats 0 as missing and
 * cancels every operation except Close. The model picker gets ModelUtil's model filter, and bills
 * opened from the list receive the current modelId.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.Close;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 维度成员映射
 */
public class DimMemberMapperListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
	private static final String MODEL_KEY = "model";
	private static final String BILLLIST_KEY = "billlistap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addF7SelectListener(this, MODEL_KEY);
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// If no model id is found, a tip is shown and the field is left empty.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL_KEY, Boolean.FALSE);

		if (IDUtils.isNull(modelId)) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择体系。", "DimMemberMapperListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		getModel().setValue(MODEL_KEY, modelId);
	}

	@Override
	public Long getModelId() {
		DynamicObject model = (DynamicObject) getModel().getValue(MODEL_KEY);
		if (null == model) {
			// Returns 0 rather than null, so callers compare with longValue() and the list filter
			// still gets a number.
			return 0L;
		}
		return model.getLong("id");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();

		switch (propName) {
		case MODEL_KEY:
			long modelId = getModelId();
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			// 体系改变时，清空选中并刷新列表
			BillList billList = ((BillList) getView().getControl(BILLLIST_KEY));

			// The selection is cleared before the refresh so that rows picked under the old model
			// do not stay selected.
			billList.clearSelection();
			billList.refresh();
			break;

		default:
			break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		e.setCustomQFilters(Collections.singletonList(new QFilter("srcmodel", "=", getModelId())));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.getListFilterParameter().getQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter billShowParameter = e.getParameter();
		billShowParameter.setCustomParam("modelId", getModelId());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();

		// Close is exempt so the user can leave the list without choosing a model.
		if (!(source instanceof Close) && getModelId().longValue() == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择体系。", "DimMemberMapperListPlugin_0", "epm-eb-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
	}

}
