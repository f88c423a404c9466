/*
 * Checks an imported text cell value with checkString, then, when the column's property is a
 * TextProp, checks it against that property's scope before returning it.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.TextProp;

public class TextCol extends ExcelCol {
    @Override
    public Object checkAndConverData(Object val) {
        val= checkString(val);
        TextProp textProp= (TextProp) getProp();
        // A column without a TextProp skips the scope check; a failing value reports the
        // property's minimum and maximum lengths.
        if (textProp!=null && ! textProp.checkScope(val)){
            throwError(ResManager.loadResFormat("输入长度超出限定范围[%1,%2]",
                    "TextCol_1", "epm-eb-business", new Object[]{
                            textProp.getMinLenth(),textProp.getMaxLenth()}));
        }
        return val;
    }
}
