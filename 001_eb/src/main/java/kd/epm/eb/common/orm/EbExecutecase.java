package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A rule execution case (the rules to run together, in order) of table t_eb_executecase.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbExecutecase implements Serializable {

    /**
     * Fixed so that instances serialized before a change of fields still deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table of these fields. Each field's column is f plus the field name without its type suffix,
     * so idLong is fid and ruleamountLong is fruleamount.
     */
    public static final String TABLE_NAME = "t_eb_executecase";

    private Long idLong;
    private String numberString;
    private String nameString;
    private Long modelidLong;
    private Long businessmodelidLong;
    private Long ruleamountLong;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Long getModelidLong() {
        return modelidLong;
    }

    public void setModelidLong(Long modelidLong) {
        this.modelidLong = modelidLong;
    }

    public Long getBusinessmodelidLong() {
        return businessmodelidLong;
    }

    public void setBusinessmodelidLong(Long businessmodelidLong) {
        this.businessmodelidLong = businessmodelidLong;
    }

    public Long getRuleamountLong() {
        return ruleamountLong;
    }

    public void setRuleamountLong(Long ruleamountLong) {
        this.ruleamountLong = ruleamountLong;
    }
}
