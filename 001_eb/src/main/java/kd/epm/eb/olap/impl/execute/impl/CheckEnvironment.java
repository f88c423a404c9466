package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * What a rule formula is checked against when it is saved: the model, the main dimension and the
 * dataset of its left side, its items by key and its functions. The check fills the members the
 * rule depends on and the member each function refers to.
 */
public class CheckEnvironment {

    private Long modelId;
    private String mainDimNumber;
    private Long dataSetId;
    /**
     * This may be left null, and then member items record no dependencies.
     */
    private Set<String> needDependCalcMember;
    /**
     * A null map counts as empty in the item check, so every key fails against it.
     */
    private Map<String, FormulaPojo> formulaPojoMap;
    private Map<String, IRuleFunction> functionMap;
    private boolean enable;
    /**
     * This map is created with the environment and is never null, unlike the other fields. Every
     * function checked against this environment shares it.
     */
    private final Map<String, String> funKeyRefMemKeyMap = new HashMap<>(8);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Set<String> getNeedDependCalcMember() {
        return needDependCalcMember;
    }

    public void setNeedDependCalcMember(Set<String> needDependCalcMember) {
        this.needDependCalcMember = needDependCalcMember;
    }

    public Map<String, FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Function key to the key of the member item the function refers to.
     */
    public Map<String, String> getFunKeyRefMemKeyMap() {
        return funKeyRefMemKeyMap;
    }
}
