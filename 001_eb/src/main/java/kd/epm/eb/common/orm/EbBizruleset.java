/*
 * Carries one row of t_eb_bizruleset in memory: a business rule's id, number, name, model, status,
 * formula texts and related ids and settings. The class only holds values: it has no checks and no
 * defaults, so every field is null until set and keeps whatever a caller puts in it.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * A business rule (rule set) row of table t_eb_bizruleset.
 * A column fX is held in the field X + its Java type (fnumber -> numberString), as OrmBuilder maps them.
 */
public class EbBizruleset implements Serializable {

    /**
     * Fixed so that serialized rule rows can still be read back while the fields keep the same
     * names and types.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The table whose columns the fields below mirror.
     */
    public static final String TABLE_NAME = "t_eb_bizruleset";

    /**
     * Ids are boxed Longs, so a column with no value stays null instead of turning into 0.
     */
    private Long idLong;
    /**
     * An edit copy of a rule has a number ending in ".edit", which the rule list marks with
     * EbBizrulesetTypeEnum.EDIT.
     */
    private String numberString;
    private String nameString;
    private Long modelLong;
    private Long bizctrlrangeidLong;
    /**
     * Holds the stored status text, "1" for enabled or "0" for not enabled as
     * EbBizrulesetStatusEnum gives them; compare it with getDbStatusString() or toString(), not
     * with the enum constant's name.
     */
    private String statusString;
    private String descriptionString;
    private String executerangeString;
    private Long maindimensionidLong;
    private String formulashowString;
    private String formulastringString;
    private String periodoffsetString;
    private String usescopeString;
    private Long rulebatchLong;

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

    public Long getModelLong() {
        return modelLong;
    }

    public void setModelLong(Long modelLong) {
        this.modelLong = modelLong;
    }

    public Long getBizctrlrangeidLong() {
        return bizctrlrangeidLong;
    }

    public void setBizctrlrangeidLong(Long bizctrlrangeidLong) {
        this.bizctrlrangeidLong = bizctrlrangeidLong;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public Long getMaindimensionidLong() {
        return maindimensionidLong;
    }

    public void setMaindimensionidLong(Long maindimensionidLong) {
        this.maindimensionidLong = maindimensionidLong;
    }

    public String getFormulashowString() {
        return formulashowString;
    }

    public void setFormulashowString(String formulashowString) {
        this.formulashowString = formulashowString;
    }

    public String getFormulastringString() {
        return formulastringString;
    }

    public void setFormulastringString(String formulastringString) {
        this.formulastringString = formulastringString;
    }

    public String getPeriodoffsetString() {
        return periodoffsetString;
    }

    public void setPeriodoffsetString(String periodoffsetString) {
        this.periodoffsetString = periodoffsetString;
    }

    public String getUsescopeString() {
        return usescopeString;
    }

    public void setUsescopeString(String usescopeString) {
        this.usescopeString = usescopeString;
    }

    public Long getRulebatchLong() {
        return rulebatchLong;
    }

    public void setRulebatchLong(Long rulebatchLong) {
        this.rulebatchLong = rulebatchLong;
    }
}
