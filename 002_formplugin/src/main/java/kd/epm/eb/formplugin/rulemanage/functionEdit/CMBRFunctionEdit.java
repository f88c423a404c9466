/*
 * Edits the CurrMBR rule function, whose only parameter is a dimension. The display string is
 * rebuilt after each field change, and field changes get only the base tax-rate handling.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class CMBRFunctionEdit extends AbstractFunctionEditPlugin{

    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.CurrMBR.getName());
        sb.append('(');
        String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The result reads "<CurrMBR name>(<dimension name>)", or "<CurrMBR name>()" when no
        // dimension is chosen.
        if (StringUtils.isNotEmpty(dimNumber)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        sb.append(')');
        dataModel.setValue(functionResultKey, sb.toString());
    }
}
