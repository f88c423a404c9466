/*
 * Base description of one Excel column bound to a bill property: its key, column index, storage
 * key, title and required flag. setVal runs checkAndConverData and then setVal2Obj, and turns any
 * thrown error into a returned message. getVal reads the property and formats it with getVal2Show.
 * Subclasses override these hooks and initConfig for their field types.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class ExcelCol {
    private String key;
    private int colIndex;//excel列
    /**
     * Property name used to read and write the DynamicObject; initConfig replaces it with the
     * property's own name.
     */
    private String realKey;
    private String title;
    private boolean noDB = false;  //是否不存库
    private boolean mustInput;
    private IDataEntityProperty prop;

    public ExcelCol() {
    }

    public ExcelCol(String key, int colIndex) {
        this.key = key;
        this.realKey = key;
        this.colIndex = colIndex;
    }

    public ExcelCol(String key, String realKey, int colIndex) {
        this.key = key;
        this.realKey = realKey;
        this.colIndex = colIndex;
    }

    public boolean isNoDB() {
        return noDB;
    }

    public void setNoDB(boolean noDB) {
        this.noDB = noDB;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getRealKey() {
        return realKey;
    }

    public void setRealKey(String realKey) {
        this.realKey = realKey;
    }

    /**
     * Only rejects null for required columns, so an empty string passes here, unlike in
     * checkString.
     */
    public Object checkAndConverData(Object val) {
        //1.检查非空：
        if (val == null && mustInput) {
            this.throwError(ResManager.loadKDString("必录项未填","ExcelCol_1","epm-eb-business"));
        }
        return val;
    }

    /**
     * Non-string values are converted without a required check: numbers lose trailing zeros in
     * plain notation, so 1200.0 becomes "1200" and 5.0 becomes "5". For strings and null, a
     * required column fails on null or "".
     */
    public  Object checkString(Object val){
        String result = null;
        if(val!=null && !(val instanceof String)){
            if(val instanceof Number){
                BigDecimal bigDecimal = new BigDecimal(val.toString());
                val = bigDecimal.stripTrailingZeros()
                        .toPlainString();
            }else {
                val = val.toString();
            }
        }else if (this.isMustInput() && (val==null || StringUtils.isEmpty((String)val))){
            result = ResManager.loadKDString("必录项未填","ExcelCol_1","epm-eb-business");
        }
        if(result != null){
            this.throwError(result);
        }
        return val;
    }

    /**
     * Returns null on success, or the message of any Throwable raised by the check or the write,
     * so one bad cell does not stop the caller. A value that converts to null writes nothing.
     */
    public String setVal(Object val, DynamicObject dyObj) {
        String checkResult = null;
        try{
            val = checkAndConverData(val);
            if (val != null) {
                setVal2Obj(val, dyObj);
            }
        } catch (Throwable throwable){
            checkResult = throwable.getMessage();
        }
        return checkResult;
    }

    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        dyObj.set(realKey, val);
    }

    /**
     * Null property values come back as null without reaching getVal2Show, so overrides can assume
     * a non-null value.
     */
    public Object getVal(DynamicObject dyObj) {
        Object val = dyObj.get(realKey);
        if (val != null) {
            val = getVal2Show(val);
        }
        return val;
    }

    protected Object getVal2Show(Object val) {
        return val.toString();
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns false and changes nothing when prop is null. Otherwise the title comes from the
     * locale value of the display name, and mustInput is updated only for field properties.
     */
    public boolean initConfig(IDataEntityProperty prop) {
        if (prop != null) {
            this.prop = prop;
            this.realKey = prop.getName();
            this.title = prop.getDisplayName().getLocaleValue();
            if (prop instanceof FieldProp) {
                this.mustInput = ((FieldProp) prop).isMustInput();
            }
            return true;
        }
        return false;
    }

    /**
     * Raises a KDBizException, which setVal catches and reports by its message.
     */
    public void throwError(String errorInfo) {
        throw new KDBizException(errorInfo);
    }
}
