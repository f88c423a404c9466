package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * A stored business rule (eb_bizruleset) as the rule services use it: its formula, the members its
 * left side writes (dimension to member numbers), the members each right side item reads, and its
 * place in the rule graph. A plain bean, so it can be copied property by property.
 */
public class RuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Defaults keep an unread rule disabled and running on all members.
     */
    private Boolean status = Boolean.FALSE;
    private Long modelId;
    private Long bizCtrlRangeId;
    private Long mainDimensionId;
    private Long dataSetId;
    /**
     * Both leaf features are set from the same executerange text by RuleService.
     */
    private LeafFeature leafFeature = LeafFeature.ALL;
    private kd.epm.eb.olap.service.LeafFeature newLeafFeature = kd.epm.eb.olap.service.LeafFeature.ALL;
    /** the formula as stored, each member and function item written MBR:[key] */
    private String formulaString;
    /** the formula with the new style functions written out, for parsing */
    private String formulaStringForParse;
    /** the scope conditions as stored (JSON) */
    private String useScope;
    /**
     * Held as the stored text; nothing here parses it.
     */
    private String successors;
    private String offsetSuccessors;
    private boolean skipSelf;
    /**
     * Key of the left item. With several left rows, the last row read.
     */
    private String leftMemberKey;
    /**
     * Getters return the live collections, so changes by callers change the rule, including the
     * rules shared from RuleService's cache.
     */
    private Map<String, Set<String>> leftMembers = new HashMap<>(8);
    /**
     * Filled from separate set copies of rightPageMembers, so the two maps can be changed
     * independently.
     */
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>(8);
    private Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>(8);
    /** right item key to its budget period offset */
    private Map<String, Integer> offsetMap = new HashMap<>(4);
    /**
     * One entry per right item, in the order its member rows were read.
     */
    private List<RuleRightItemDto> ruleRightItemDto = new ArrayList<>(4);
    private List<RuleFunction> functions = new ArrayList<>(2);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public String getFormulaStringForParse() {
        return formulaStringForParse;
    }

    public void setFormulaStringForParse(String formulaStringForParse) {
        this.formulaStringForParse = formulaStringForParse;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffsetSuccessors() {
        return offsetSuccessors;
    }

    public void setOffsetSuccessors(String offsetSuccessors) {
        this.offsetSuccessors = offsetSuccessors;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    public String getLeftMemberKey() {
        return leftMemberKey;
    }

    public void setLeftMemberKey(String leftMemberKey) {
        this.leftMemberKey = leftMemberKey;
    }

    /**
     * Dimension number to the member numbers the rule's left side writes.
     */
    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    /**
     * Right item key to the dimension members it reads (filled up with the left side's by
     * RuleRelationService.rebuildRightMember).
     */
    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    /**
     * Right item key to the dimension members the item itself names.
     */
    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }

    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    @Override
    public String toString() {
        // Only number and formula, to keep log lines short.
        return "RuleDto{" + number + ", " + formulaString + "}";
    }
}
