/*
 * Collects member numbers for each dimension number for an aggregate expression, built up one
 * member, one dimension set or one whole map at a time. Each add path goes through a
 * computeIfAbsent on the same map, so members accumulate as a union per dimension. Callers read
 * the result through a read-only view.
 */
package kd.epm.eb.business.expr.business;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.expr.expr.AbstractExpr;
import kd.epm.eb.common.utils.StringUtils;

public class AggregateExpr extends AbstractExpr {
    private Map<String, Set<String>> members = new HashMap<>(16);

    /**
     * The outer map cannot be changed through this view, yet it still shows members added later
     * through the add methods.
     */
    public Map<String, Set<String>> getMembers() {
        return Collections.unmodifiableMap(members);
    }

    /**
     * 单个添加
     *
     * @param dimensionNumber：维度number
     * @param memberNumber：维度对应要添加的成员number
     */
    public void addMember(String dimensionNumber, String memberNumber) {
        // A blank dimension or blank member is ignored, so no empty key or empty member string
        // enters the map.
        if (StringUtils.isEmpty(dimensionNumber)||StringUtils.isEmpty(memberNumber)) {
            return;
        }
        // Creates the dimension's set on its first member; adding a member that is already present
        // has no effect because sets hold no duplicates.
        Set<String> memberSet = members.computeIfAbsent(dimensionNumber, k -> Sets.newHashSet());
        memberSet.add(memberNumber);
    }

	/**
	 * 单个添加
	 *
	 * @param dimensionNumber：维度number
	 * @param memberNumbers：维度对应要添加的成员number
	 */
	public void addMembers(String dimensionNumber, Set<String> memberNumbers) {
		// A null or empty member set is skipped here too, so this path never leaves a dimension
		// mapped to an empty set.
		if (StringUtils.isEmpty(dimensionNumber) || memberNumbers == null || memberNumbers.isEmpty()) {
			return;
		}
		Set<String> memberSet = members.computeIfAbsent(dimensionNumber, k -> Sets.newHashSet());
		memberSet.addAll(memberNumbers);
	}

	/**
	 * 批量添加成员
	 *
	 * @param members
	 */
	public void addMembers(Map<String, Set<String>> members) {
		// The parameter shadows the field of the same name; the loop only reads the argument, and
		// each entry reaches the field through the single-dimension addMembers.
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

}
