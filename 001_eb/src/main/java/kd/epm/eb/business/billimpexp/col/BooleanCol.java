/*
 * Column for boolean fields that accepts 0 or 1 as a number or a string, or a Boolean, and shows
 * "1" or "0" on export.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;

public class BooleanCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        // After the base required check, a null value still fails further down as out of range,
        // whether or not the column is required.
        val = super.checkAndConverData(val);
        if (val != null) {
            if(val instanceof Number){
                // Numbers are truncated by intValue, so 1.7 becomes 1 and maps to TRUE, while 2
                // fails.
                int intVal = ((Number)val).intValue();
                if(intVal == 0){
                    val = Boolean.FALSE;
                }else if(intVal==1){
                    val = Boolean.TRUE;
                }else{
                    this.throwError(ResManager.loadKDString("值不在枚举项范围内","ComboCol_1","epm-eb-business"));
                }
            }else if(val instanceof String) {
                // Strings must be exactly "0" or "1", so "true" or " 1" fail.
                if(val.equals("0")){
                    val = Boolean.FALSE;
                }else if(val.equals("1")){
                    val = Boolean.TRUE;
                }else{
                    this.throwError(ResManager.loadKDString("值不在枚举项范围内","ComboCol_1","epm-eb-business"));
                }
            }else if(!(val instanceof Boolean)){
                this.throwError(ResManager.loadKDString("格式错误","ExcelCol_2","epm-eb-business"));
            }
        }else{
            this.throwError(ResManager.loadKDString("值不在枚举项范围内","ComboCol_1","epm-eb-business"));
        }
        return val;
    }

    @Override
    protected Object getVal2Show(Object val) {
        // Anything other than Boolean true, including values of other types, shows as "0".
        return (val instanceof Boolean && (Boolean)val) ? "1" : "0";
    }
}
