/*
 * Mutable carrier for one examine rule's definition. It holds the rule's identity (id, number,
 * name), the formula text with its model, dataset and main dimension, how the rule is checked
 * (check type, tolerance, behaviour), and the member conditions and scopes. Every field starts
 * null and is filled only through its setter. Getters hand back the stored objects without copying
 * or validation, so no field is guaranteed to be set.
 */
package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;

public class ExamineDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The same list object is stored and returned, so a caller that changes the returned list
     * changes this object too.
     */
    private List<Long> disTempIds;
    private Long id;
    private String number;
    private String formulaStr;
    private Long modelId;
    /**
     * Maps each string key to its list of member conditions. The map is stored as given.
     */
    private Map<String, List<MemberCondition>> varConditions;
    /**
     * Maps each string key to a set of strings. Nothing here keeps it consistent with
     * varConditions.
     */
    private Map<String, Set<String>> scopes;
    private Long datasetId;
    private String name;
    private String mainDimension;
    private ExamineCheckTypeEnum examineCheckTypeEnum;
    /**
     * There is no default: the value stays null until setTolerance is called, so any code that
     * reads it must handle null before doing BigDecimal arithmetic.
     */
    private BigDecimal tolerance;
    private ExamineBehaviorEnum examineBehaviorEnum;

    public List<Long> getDisTempIds() {
        return disTempIds;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String, List<MemberCondition>> getVarConditions() {
        return varConditions;
    }

    public Map<String, Set<String>> getScopes() {
        return scopes;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public String getName() {
        return name;
    }

    public String getMainDimension() {
        return mainDimension;
    }

    public ExamineCheckTypeEnum getExamineCheckTypeEnum() {
        return examineCheckTypeEnum;
    }

    public BigDecimal getTolerance() {
        return tolerance;
    }

    public ExamineBehaviorEnum getExamineBehaviorEnum() {
        return examineBehaviorEnum;
    }

    public void setDisTempIds(List<Long> disTempIds) {
        this.disTempIds = disTempIds;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setVarConditions(Map<String, List<MemberCondition>> varConditions) {
        this.varConditions = varConditions;
    }

    public void setScopes(Map<String, Set<String>> scopes) {
        this.scopes = scopes;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMainDimension(String mainDimension) {
        this.mainDimension = mainDimension;
    }

    public void setExamineCheckTypeEnum(ExamineCheckTypeEnum examineCheckTypeEnum) {
        this.examineCheckTypeEnum = examineCheckTypeEnum;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    public void setExamineBehaviorEnum(ExamineBehaviorEnum examineBehaviorEnum) {
        this.examineBehaviorEnum = examineBehaviorEnum;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
