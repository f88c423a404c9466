/*
 * Edits the Count rule function over a dimension and a member range within it. Changing the
 * dimension clears the range, because ranges belong to one dimension. The display string is then
 * rebuilt from the current field values.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

public class CTFunctionEdit extends AbstractFunctionEditPlugin{


    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // The base's tax-rate handling goes first and ends processing when it applies.
        boolean dealed= super.dealPropertyChange(e);
        if(dealed)
        {
            return dealed;
        }
        String key=e.getProperty().getName();
        if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey()))
        {
            // Clears both the range's display text and its cached stored value, so doSave cannot
            // return a range from the old dimension.
            getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
            getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
            return true;
        }
        // Every key counts as handled, whether or not anything was done.
        return true;
    }

    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder();
        // Builds "<Count name>(<dimension>,<range>)". With neither set the result is "<Count
        // name>(,)", and a null range leaves its slot blank.
        sb.append(RuleFunctionEnum.Count.getName());
        sb.append('(');
        IModelCacheHelper modelCache=ModelCacheContext.getOrCreate(getModelId());
        String value=(String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // An empty dimension number is skipped, as in the other editors.
        if(value!=null && !value.isEmpty())
        {
            Dimension dimension=modelCache.getDimension(value);
            sb.append(dimension.getName());
        }
        sb.append(',');
        String range=(String) dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
        if(range!=null)
        {
            sb.append(range);
        }
        sb.append(')');
        // Written to the shared result field that doSave stores as the show string.
        dataModel.setValue(functionResultKey, sb.toString());
    }
}
