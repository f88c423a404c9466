/*
 * Column for a reference to base data, mapped between a cell holding the referenced record's
 * number and a bill property holding a DynamicObject. initConfig reads the referenced type's
 * number and name keys and display texts, notes which of them are text-typed, and accepts the
 * column only when the number property exists in that type. On import the cell becomes a string
 * and is wrapped in a new object of that type carrying only the number. On export the stored
 * object is shown as a number–name pair.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.StringUtils;

public class BaseDataCol extends ExcelCol {

    private String numberProp;
    private String nameProp;
    private String numberPropText;
    private String namePropText;
    private String entityKey;
    private DynamicObjectType dynamicObjectType;

    //number是否为文本格式
    private String numberFormat = null;

    //表格中是否合并
    private boolean combineQ = true;

    public boolean isCombineQ() {
        return combineQ;
    }

    public void setCombineQ(boolean combineQ) {
        this.combineQ = combineQ;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public String getNameProp() {
        return nameProp;
    }

    public String getNumberPropText() {
        return numberPropText;
    }

    public String getNamePropText() {
        return namePropText;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    /**
     * Returns the nameFormat field declared below, which initConfig sets to "@" when the display
     * property is String or ILocaleString typed; otherwise it is null.
     */
    public String getNameFormat() {
        return nameFormat;
    }

    //name是否为文本格式
    private String nameFormat = null;

    @Override
    public Object checkAndConverData(Object val) {
       // Only converts the value to a String and checks required input, so a numeric cell 1.50
       // becomes "1.5".
       return checkString(val);
    }

    @Override
    protected Object getVal2Show(Object val) {
        // Returns a Pair of number then name, read from the stored object with the keys set by
        // initConfig, rather than the plain String of the base class.
        String numProp = getNumberProp();
        String nameProp = getNameProp();
        DynamicObject obj = (DynamicObject) val;
        String num = obj.getString(numProp);
        String name = obj.getString(nameProp);
        Pair<String, String> value = new Pair<>(num, name);
        return value;
    }

    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        // Blank or non-string values leave the property unchanged. A number gives a stub object
        // with only the number set, not a loaded record.
        if(val instanceof String) {
            String number = (String)val;
            if(StringUtils.isNotEmpty(number)) {
                DynamicObject baseDataObj = new DynamicObject(getDynamicObjectType());
                baseDataObj.set(getNumberProp(), val);
                dyObj.set(getRealKey(), baseDataObj);
            }
        }
    }

    @Override
    public boolean initConfig(IDataEntityProperty prop) {
        // The base initConfig must succeed first, so realKey, title and prop are already set.
        // mustInput is then overwritten with the base-data property's own flag.
        if (super.initConfig(prop)) {
            BasedataProp baseDataProp =  BillImpExpUtils.getBaseDataProp(prop);
            if (baseDataProp != null) {
                numberProp = BillImpExpUtils.getPropInfo(baseDataProp, false, true);
                nameProp = BillImpExpUtils.getPropInfo(baseDataProp, false, false);
                numberPropText = BillImpExpUtils.getPropInfo(baseDataProp, true, true);
                namePropText = BillImpExpUtils.getPropInfo(baseDataProp, true, false);
                if(baseDataProp.getNumbProp()!=null && String.class.equals(baseDataProp.getNumbProp().getPropertyType())){
                    numberFormat = "@";
                }
                if(baseDataProp.getDispProp()!=null && (String.class.equals(baseDataProp.getDispProp().getPropertyType()) || ILocaleString.class.equals(baseDataProp.getDispProp().getPropertyType()))){
                    nameFormat = "@";
                }
                entityKey = baseDataProp.getBaseEntityId();
                dynamicObjectType = baseDataProp.getDynamicComplexPropertyType();
                setMustInput(baseDataProp.isMustInput());
                // Rejects the column when the referenced type has no property under the number
                // key, since setVal2Obj stores the number there.
                if (numberProp != null && dynamicObjectType.getProperty(numberProp) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }
}
