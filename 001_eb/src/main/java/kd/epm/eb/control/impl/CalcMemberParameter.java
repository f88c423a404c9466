package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.face.ICalcParameter;

/**
 * Calc parameter for a balance query by members: the model, one map of dimension number to member
 * number per row, the balance types asked for, whether every control rule is looked at, and the
 * budget business model.
 */
public class CalcMemberParameter implements ICalcParameter, Serializable {

	private static final long serialVersionUID = 8027245190363722517L;

	private Long modelId = null;

	private List<Map<String, String>> members = null;

	private Collection<String> types = null;

	private boolean hasQuerySetRule = false;

	private Long bussinessModelId = null;

	/**
	 * Leaves the budget business model id null.
	 */
	public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
		this(modelId, members, types, hasQuerySetRule, null);
	}

	public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, Long bussinessModelId) {
		this.modelId = modelId;
		this.members = members;
		this.types = types;
		this.hasQuerySetRule = hasQuerySetRule;
		this.bussinessModelId = bussinessModelId;
	}

	public Long getModelId() {
		return modelId;
	}

	public List<Map<String, String>> getMembers() {
		return members;
	}

	public Collection<String> getTypes() {
		return types;
	}

	public boolean isHasQuerySetRule() {
		return hasQuerySetRule;
	}

	public Long getBussinessModelId() {
		return bussinessModelId;
	}

	@Override
	public boolean check() {
		// A model id of 0 counts as missing, and an empty member list fails the check. Types and
		// the business model id are not checked and may be null.
		return modelId != null && modelId != 0L && members != null && !members.isEmpty();
	}
}
