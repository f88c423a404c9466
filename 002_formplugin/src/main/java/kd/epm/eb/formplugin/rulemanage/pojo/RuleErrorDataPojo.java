/*
 * Carries one rule's data between callers: a numeric id, a number string, a LeafFeature, lists of
 * FormulaMemberDto grouped under string keys, and a list of FormulaCondition. Each setter stores
 * the given reference and each getter returns it unchanged, with no copying, defaults or checks,
 * so every field stays null until it is set.
 */
package kd.epm.eb.formplugin.rulemanage.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.service.LeafFeature;

public class RuleErrorDataPojo {
	private Long ruleIdLong;
	private String ruleNumberString;
	private LeafFeature leafFeature;
	/**
	 * Each string key maps to its own member list, and the getter hands back this same map, so
	 * changes made through it are seen by every holder of this object.
	 */
	private Map<String,List<FormulaMemberDto>> formulaMemberListMap;
	private List<FormulaCondition> formulaConditionList;

	public Long getRuleIdLong() {
		return ruleIdLong;
	}

	public void setRuleIdLong(Long ruleIdLong) {
		this.ruleIdLong = ruleIdLong;
	}

	public String getRuleNumberString() {
		return ruleNumberString;
	}

	public void setRuleNumberString(String ruleNumberString) {
		this.ruleNumberString = ruleNumberString;
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	public void setLeafFeature(LeafFeature leafFeature) {
		this.leafFeature = leafFeature;
	}

	public Map<String,List<FormulaMemberDto>> getFormulaMemberListMap() {
		return formulaMemberListMap;
	}

	public void setFormulaMemberListMap(Map<String,List<FormulaMemberDto>> formulaMemberListMap) {
		this.formulaMemberListMap = formulaMemberListMap;
	}

	public List<FormulaCondition> getFormulaConditionList() {
		return formulaConditionList;
	}

	public void setFormulaConditionList(List<FormulaCondition> formulaConditionList) {
		this.formulaConditionList = formulaConditionList;
	}
}
