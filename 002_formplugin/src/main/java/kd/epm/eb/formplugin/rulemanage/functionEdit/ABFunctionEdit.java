/*
 * Edits the parameters of the Attribute rule function: a dimension, a member range, a custom
 * property of that dimension and a value of that property. The shared base routes each field
 * change through dealPropertyChange and then updateFunctionShow. Changing an earlier parameter
 * therefore clears the later ones before the display string is rebuilt.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class ABFunctionEdit extends AbstractFunctionEditPlugin{

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // The base handles the tax-rate checkbox first. When it reports the change as handled,
        // nothing here runs.
        boolean dealed= super.dealPropertyChange(e);
        if(dealed)
        {
            return dealed;
        }
        String key=e.getProperty().getName();
        if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey()))
        {
            // A new dimension reloads the property combo with that dimension's properties. The
            // range and property picked for the old dimension no longer apply, so they are
            // cleared.
            updatePropList((String) e.getChangeSet()[0].getNewValue());
            getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
            // The model field holds only the display text of the range. Its stored value and the
            // nested-function flag sit in the page cache, so both are dropped here, or doSave
            // would write them back.
            getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
            getPageCache().remove("childIsFun");
        }
        else if(key.equals(FunctionItemEnum.ATTRIBUTE.getKey()))
        {
            // A property value belongs to one property, so choosing another property clears it.
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), null);
        }
        // Returns true for every key, including keys it did not act on.
        return true;
    }


    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder();
        // Builds "<Attribute name>(<dimension>,<range>,<property>,<value>)". Empty slots stay
        // blank, so with only a dimension chosen the result is "<Attribute name>(<dimension
        // name>,,,)".
        sb.append(RuleFunctionEnum.Attribute.getName());
        sb.append('(');
        String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (StringUtils.isNotEmpty(dimNumber)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        sb.append(',');
        // A null range leaves an empty slot.
        String range = (String)dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
        if (range != null) {
            sb.append(range);
        }
        sb.append(',');
        String atNumber = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
        if (StringUtils.isNotEmpty(atNumber)) {
            long modelId=getModelId();
            // The property number is resolved to its display name by querying eb_customproperty on
            // this model and that number.
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add(new QFilter("number", "=", atNumber));

            DynamicObject atDoj = QueryServiceHelper.queryOne("eb_customproperty", "id,number,name,dimension,dseq,version",
                    qf.toArray());
            sb.append(atDoj.getString("name"));
        }
        sb.append(',');
        // The property value is an F7 field holding a DynamicObject, so its name is shown.
        Object value=dataModel.getValue(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        if(value!= null)
        {
            sb.append(((DynamicObject)value).getString("name"));
        }

        sb.append(')');
        // The text goes into the shared result field, which doSave later stores as the function's
        // show string.
        dataModel.setValue(functionResultKey, sb.toString());
    }
}
