/*
 * Models one rule row: whether it is enabled and read-only, its type, ranges, execute ranges,
 * formulas, order, number, ids, name and note, plus options for choosing a dimension. ModelPojo
 * keeps a list of these rows. Each row nests RuleRangePojo, ExecuterangePojo and FormulaPojo
 * lists, so the whole rule tree hangs from the model through its rows.
 */
package kd.epm.eb.common.rule.edit;

import kd.epm.eb.common.pojo.OptionPojo;
import java.io.Serializable;
import java.util.List;

public class RuleManageRowPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * enableBoolean and savedInDbBoolean are primitive and default to false. readOnlyBoolean is a
     * boxed Boolean that can also be null, so read-only has three states, and unboxing it
     * unchecked throws NullPointerException on null.
     */
    private boolean enableBoolean;
    private Boolean readOnlyBoolean;
    /**
     * The type is a plain string. RuleManageRowPojoTypeEnum defines only BATCH, and nothing here
     * ties the two together.
     */
    private String typeString;
    private List<RuleRangePojo> ruleRangePojoList;
    private String businessModelNameString;
    /**
     * dimensionNumberString and selectDimensionNumberString are separate fields, and setting one
     * does not change the other.
     */
    private String dimensionNumberString;
    /**
     * The execute range is held twice, as a list of ExecuterangePojo entries and as a single
     * string. They are set separately, and nothing here keeps them in step.
     */
    private List<ExecuterangePojo> executerangePojoList;
    private String executerangeString;
    private List<FormulaPojo> formulaPojoList;
    /**
     * This is a boxed Integer, so the order is null until set. Sorting rows by it needs a null
     * check or a comparator that accepts null.
     */
    private Integer orderNumberInteger;
    private boolean savedInDbBoolean;
    private String numberString;
    /**
     * The model and business model ids are strings despite the Long in their names. For example,
     * "123" must go through Long.parseLong, which throws NumberFormatException on an empty or
     * non-numeric value.
     */
    private String modelIdLongString;
    private String businessModelIdLongString;
    private String idString;
    private String nameString;
    private String noteString;
    private String ruleBatchIdString;
    private String selectDimensionNumberString;
    /**
     * The options offered for picking a dimension are held as OptionPojo entries and returned by
     * reference, so callers can edit them in place.
     */
    private List<OptionPojo> dimensionOptionPojoList;

    public boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    public void setBusinessModelNameString(String businessModelNameString) {
        this.businessModelNameString = businessModelNameString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public void setExecuterangePojoList(List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public Integer getOrderNumberInteger() {
        return orderNumberInteger;
    }

    public void setOrderNumberInteger(Integer orderNumberInteger) {
        this.orderNumberInteger = orderNumberInteger;
    }

    public void setSavedInDbBoolean(boolean savedInDbBoolean) {
        this.savedInDbBoolean = savedInDbBoolean;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public String getBusinessModelIdLongString() {
        return businessModelIdLongString;
    }

    public String getIdString() {
        return idString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getNoteString() {
        return noteString;
    }

    public String getRuleBatchIdString() {
        return ruleBatchIdString;
    }

    public void setSelectDimensionNumberString(String selectDimensionNumberString) {
        this.selectDimensionNumberString = selectDimensionNumberString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public void setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
    }

    public void setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
    }

    public List<OptionPojo> getDimensionOptionPojoList() {
        return dimensionOptionPojoList;
    }

    public void setDimensionOptionPojoList(List<OptionPojo> dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setNoteString(String noteString) {
        this.noteString = noteString;
    }
}
