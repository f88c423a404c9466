/*
 * Column for multi-select base-data fields, where a cell holds comma-separated numbers. Import
 * splits the text and adds one collection entry per number, each referencing a stub object that
 * holds only that number. Export joins the numbers and the names of the referenced objects into
 * two comma-separated strings.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.Pair;

public class MulBaseDataCol extends BaseDataCol {

    @Override
    protected Object getVal2Show(Object val) {
        String numProp = getNumberProp();
        String nameProp = getNameProp();
        StringBuilder numStr = new StringBuilder();
        StringBuilder nameStr = new StringBuilder();
        DynamicObjectCollection objs = (DynamicObjectCollection) val;
        // Entries without a referenced object are skipped, and the trailing comma is removed
        // afterwards, so two items give "A01,A02".
        for (DynamicObject rowObj : objs) {
            DynamicObject bObj = rowObj.getDynamicObject("fbasedataid");
            if (bObj != null) {
                numStr.append(bObj.getString(numProp)).append(',');
                nameStr.append(bObj.getString(nameProp)).append(',');
            }
        }
        if (nameStr.length()>0) nameStr.deleteCharAt(nameStr.length()-1);
        if (numStr.length()>0) numStr.deleteCharAt(numStr.length()-1);
        Pair<String, String> value = new Pair<>(numStr.toString(), nameStr.toString());
        return value;
    }

    @Override
    public Object checkAndConverData(Object val) {
        val = super.checkAndConverData(val);
        if (val != null) {
            String numbStr =  (String) val;
            // Splitting keeps spaced parts, so "A, B" yields "A" and " B", and String.split drops
            // trailing empty strings.
            val = numbStr.split(",");
        }
        return val;
    }

    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        // Entries are appended to the existing collection; entries already present stay.
        DynamicObjectCollection objectCollection = dyObj.getDynamicObjectCollection(getRealKey());
        String[] numbs = (String[]) val;
        String numberProp = getNumberProp();
        for (String num : numbs) {
            DynamicObject bsdObj = new DynamicObject(getDynamicObjectType());
            bsdObj.set(numberProp, num);
            DynamicObject newObj = objectCollection.addNew();
            newObj.set("fbasedataid", bsdObj);
            // The id is set to 0, so the entry identifies its record only through the number on
            // the stub object.
            newObj.set("fbasedataid_id", 0L);
        }
    }

}
