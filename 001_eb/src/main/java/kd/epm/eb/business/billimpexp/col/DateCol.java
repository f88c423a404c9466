/*
 * Column for date fields: values pass the base required check and are stored as they are, except
 * text, which the date property parses.
 */
package kd.epm.eb.business.billimpexp.col;

import java.text.ParseException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateProp;

public class DateCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        val  = super.checkAndConverData(val);
        return val;
    }

    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        // Text is parsed through the DateProp against the target object. A parse failure is
        // rethrown unchecked, and setVal returns its message as the cell's error.
        if(val instanceof String){
            try {
                DateProp dateProp = (DateProp) getProp();
                val = dateProp.parse(dyObj,(String)val);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        dyObj.set(getRealKey(), val);
    }

}
