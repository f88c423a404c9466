/*
 * Keeps, for an account formula expression, a set of member numbers for each dimension number,
 * plus a list of FelExpress formulas that is set from outside. The map-based addMembers passes
 * each entry to the single-dimension overload, which merges members into a set created on first
 * use, so repeated calls add to earlier members instead of replacing them.
 */
package kd.epm.eb.business.expr.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.expr.expr.AbstractExpr;
import kd.epm.eb.common.dao.formula.service.FelExpress;
import kd.epm.eb.common.utils.StringUtils;

public class AccountExpr extends AbstractExpr {
    public final static String functionName = "AccountFormula";
	
    /**
     * Key is a dimension number and the value holds its member numbers; a dimension added twice
     * keeps the union of both member sets.
     */
    private Map<String, Set<String>> members = new HashMap<>(16);
    private LinkedList<FelExpress> formulas;

	/**
	 * Returns the internal map itself, so callers that change it change this expression's members
	 * too.
	 */
	public Map<String, Set<String>> getMembers() {
		return members;
	}

	/**
	 * 单个添加
	 *
	 * @param dimensionNumber：维度number
	 * @param memberNumbers：维度对应要添加的成员number
	 */
	public void addMembers(String dimensionNumber, Set<String> memberNumbers) {
		// A blank dimension or a null or empty member set is skipped, so this method never creates
		// a dimension entry that has no members.
		if (StringUtils.isEmpty(dimensionNumber) || memberNumbers == null || memberNumbers.isEmpty()) {
			return;
		}
		Set<String> memberSet = getMembers().computeIfAbsent(dimensionNumber, k -> new HashSet<>(16));
		memberSet.addAll(memberNumbers);
	}

	/**
	 * 批量添加成员
	 *
	 * @param members
	 */
	public void addMembers(Map<String, Set<String>> members) {
		if (members == null || members.isEmpty()) {
			return;
		}
		Map.Entry<String, Set<String>> entry = null;
		Iterator<Map.Entry<String, Set<String>>> iter = members.entrySet().iterator();
		while (iter.hasNext()) {
			entry = iter.next();
			addMembers(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public LinkedList<FelExpress> getFormulas() {
		return formulas;
	}

	/**
	 * Stores the given list reference as it is, in order; the value stays null until this is
	 * called.
	 */
	public void setFormulas(LinkedList<FelExpress> formulas) {
		this.formulas = formulas;
	}
	
	


}
