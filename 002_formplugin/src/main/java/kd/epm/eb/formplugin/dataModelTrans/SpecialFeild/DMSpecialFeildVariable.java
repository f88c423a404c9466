/*
 * Replaces a period-variable ID on the current import line with its target-environment ID by
 * looking it up in the t_eb_periodvariable table, using one shared instance created lazily through
 * a holder class.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

public class DMSpecialFeildVariable {

    private static class InnerClass {
        private static DMSpecialFeildVariable instance = new DMSpecialFeildVariable();
    }

    public static DMSpecialFeildVariable getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildVariable() {
    }

    /**
     * 导入时将期间变量ID替换为目标环境的ID
     *
     * @param innerParam
     * @param globlaParams
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        // A null or blank value is left untouched. Otherwise the value's string form is looked up,
        // and the line's value becomes the Long that getTargetValue returns.
        if (null != value && !StringUtils.isEmpty(value.toString())) {
            currentLine.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(value.toString(),
                    "t_eb_periodvariable", globlaParams, innerParam));
        }

    }



}
