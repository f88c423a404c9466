/*
 * Editor for the Sibling rule function. Changing the dimension clears the chosen member and its
 * page-cache entries. updateFunctionShow writes the text name(dimension name,member code) into
 * functionresult.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class SLFunctionEdit extends AbstractFunctionEditPlugin{
	
	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		boolean dealed = super.dealPropertyChange(e);
		if(dealed) {
			return dealed;
		}
		String key = e.getProperty().getName();
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The member was picked for the previous dimension, so the field and its cache
			// entries, including childIsFun, are cleared.
			getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
		}
		// Returns true even for properties it does nothing with, which reports every change as
		// handled.
		return true;
	} 

	
	/*
	 * Sibling(维度名称,成员)
	 */
	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Sibling.getName());
		sb.append('(');
		
		// 维度使用维度名称
		String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// With no dimension the first slot stays blank, giving name(,member); with neither value
		// set the text is name(,).
		if(StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			// Looked up in the model cache by number, so the text shows the dimension's name
			// instead of its number.
			Dimension dimension = modelCache.getDimension(dimNumber+"");
			sb.append(dimension.getName());
		}
		
		sb.append(',');
		
		// 成员直接用编码
		String member = (String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey());
		// A null member leaves the second argument empty.
		if(member != null) {
			sb.append(member);
		}
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}
}
