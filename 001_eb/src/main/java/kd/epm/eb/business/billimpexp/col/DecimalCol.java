/*
 * Column for decimal fields. It checks that a cell holds a number or numeric text, checks the
 * value against the property's allowed range, and cuts extra decimal places. On export, BigDecimal
 * values are shown in plain notation at the property's scale.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DecimalProp;

import org.jetbrains.annotations.NotNull;

public class DecimalCol extends ExcelCol {
    @Override
    public Object checkAndConverData(Object val) {
        val = super.checkAndConverData(val);
        if (val != null) {
            // Numeric text may carry a leading minus and at most one decimal point with digits on
            // both sides, so "1.", ".5", "+1" and "1e3" fail the format check.
            if (!isNumericStr(val) && !(val instanceof Number)) {
                this.throwError(ResManager.loadKDString("格式错误","ExcelCol_2","epm-eb-business"));
            }
        }
        DecimalProp decimalProp = (DecimalProp) getProp();
        if (decimalProp != null) {
            if (!decimalProp.checkScope(val)){
                throwError(ResManager.loadResFormat("输入长度超出限定范围%1", "DecimalCol_1", "epm-eb-business",
                        decimalProp.getDataScope()));
            }else if(val != null){
                BigDecimal bigDecimal = new BigDecimal(val.toString());
                // Only reduces the scale. With scale 2, "3.14159" becomes 3.14 and 2.345 becomes
                // 2.34 under HALF_DOWN, while "3.1" stays a String.
                if(bigDecimal.scale() > decimalProp.getScale()){
                    val = bigDecimal.setScale(decimalProp.getScale(), RoundingMode.HALF_DOWN);
                }
            }
        }
        return val;
    }


    private boolean isNumericStr(Object str){
        if(str instanceof String) {
            Pattern pattern = Pattern.compile("^-?(([1-9]\\d*\\.\\d+)|(0\\.\\d+)|(\\d+))$");
            return pattern.matcher((String)str).matches();
        }
        return false;
    }

    @Override
    protected Object getVal2Show(@NotNull Object val) {
        if(val instanceof BigDecimal){
            BigDecimal decimal = (BigDecimal)val;
            DecimalProp decimalProp = (DecimalProp) getProp();
            if (decimalProp != null) {
                // Always rescaled on export, padding included, so 1.5 with scale 2 shows as
                // "1.50".
                decimal = decimal.setScale(decimalProp.getScale(), RoundingMode.HALF_DOWN);
            }
            return decimal.toPlainString();
        }
        return super.getVal2Show(val);
    }
}
