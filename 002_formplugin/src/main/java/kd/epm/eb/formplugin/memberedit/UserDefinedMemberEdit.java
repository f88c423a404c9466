/*
 * Edit form for a single custom-dimension member backed by epm_userdefinedmembertree; both the new
 * and the edit path hide storagetype and datatype when isBGMD() returns true.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;

/**
 * 自定义成员单一编辑
 */
public class UserDefinedMemberEdit extends DimensionMemberBaseEdit {

	@Override
	public void afterCreateNewData(EventObject e) {
		// 新增
		super.afterCreateNewData(e);
		hiddenFields();
	}

	@Override
	public void afterLoadData(EventObject e) {
		// 编辑
		super.afterLoadData(e);
		hiddenFields();
	}

	@Override
	protected String getTreeModelType() {
		return "epm_userdefinedmembertree";
	}

	/**
	 *
	 * 继续添加默认值
	 *
	 * @param temp
	 */
	@Override
	protected void setContinueAddDefaultValue(Map<String, Object> temp) {
		super.setContinueAddDefaultValue(temp);

		// Continue-add carries the previous entry's data type over, on top of the base class
		// defaults.
		this.getModel().setValue("datatype",temp.get("datatype"));//数据类型

	}
	/**
	 * 上级成员过滤，限定只能选择当前模型、当前维度下的成员
	 */
	protected void setParentFilter(List<QFilter> qFilters){
		// Parent candidates are limited to this model and dimension. Within that, a member
		// qualifies if its number equals the dimension's own number or its source is not PRESET,
		// so other preset members are excluded.
		Long modelId = getModelId();

		//校验模型
		QFilter qfModel = new QFilter("model", "=", modelId);
		qFilters.add(qfModel);

		//设置维度
		QFilter qfDimId = new QFilter("dimension", "=", getDimensionId());
		String dimensionNumber = ((DynamicObject)this.getModel().getValue("dimension")).getString("number");
		QFilter qfNumber = new QFilter("number", "=", dimensionNumber);
		qfNumber.or(new QFilter("membersource", "!=", MemberSourceEnum.PRESET.getIndex()));
		
		qFilters.add(qfDimId);
		qFilters.add(qfNumber);
		
	}
	private void hiddenFields(){
		if(isBGMD()){
			getView().setVisible(Boolean.FALSE,"storagetype","datatype");
		} 
		
	}
}
