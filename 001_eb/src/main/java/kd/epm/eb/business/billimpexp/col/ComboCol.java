/*
 * Column for drop-down fields whose cell text must match one of the property's option values.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;

public class ComboCol extends ExcelCol {
    @Override
    public Object checkAndConverData(Object val) {
        // Numbers become plain strings first, so a numeric cell 2.0 is checked as "2". The option
        // check is skipped when no property is set.
        val = checkString(val);
        String value = (String) val;
        ComboProp comboProp = (ComboProp) getProp();
        if (comboProp != null) {
            if(!comboProp.isExistItem(value)) {
                this.throwError(ResManager.loadKDString("值不在枚举项范围内","ComboCol_1","epm-eb-business"));
            }
        }
        return val;
    }

}
