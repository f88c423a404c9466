/*
 * Lists the output types by integer code 0 to 5, each carrying three fixed flags: partial,
 * main/sub model and special filter. The static values(int) resolves a stored code back to its
 * constant, and the getters expose the flags so callers can branch on them instead of on the code.
 */
package kd.epm.eb.formplugin.dataModelTrans.enums;

import kd.bos.exception.KDBizException;

public enum OutputTypeEnum {

    /**
     * 默认值
     */
    DEFAULT(0, false, false, false),
    /**
     * 全部模型
     */
    ALL(1, false,true, false),

    /**
     * 业务模型
     */
    BIZMODEL(2,  false, true, true),

    /**
     * 部分主子模型
     */
    PARTIAL_MAINSUB(3, true,true, true),

    /**
     * 部分录入模型
     */
    PARTIAL(4, true,false, false),

    /**
     * 部分报表模型
     */
    PARTIAL_SYNC(5, true,true, false);



    OutputTypeEnum(int code, boolean isPartial, boolean isMainSubModel, boolean isSpecialFilter){
        this.code = code;
        this.partial = isPartial;
        this.mainSubModel = isMainSubModel;
        this.specialFilter = isSpecialFilter;
    }


    private int code;
    private boolean partial;
    private boolean mainSubModel;
    private boolean specialFilter;

    public int getCode(){
        return code;
    }

    public boolean isPartial(){
        return partial;
    }

    public boolean isMainSubModel(){
        return mainSubModel;
    }

    public boolean isSpecialFilter(){
        return specialFilter;
    }

    /**
     * Overloads the built-in values() with an int parameter and scans it linearly. Unlike the
     * ImportTypeEnum lookup, an unknown code such as 6 throws KDBizException instead of returning
     * null.
     */
    public static OutputTypeEnum values(int transType){
        for(OutputTypeEnum type : OutputTypeEnum.values()){
            if(type.getCode() == transType){
                return type;
            }
        }
        throw new KDBizException("OutputTypeEnum does not exist.");
    }


}
