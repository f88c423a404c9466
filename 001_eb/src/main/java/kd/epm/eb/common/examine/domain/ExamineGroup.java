/*
 * Mutable bean for a named group with an id and a business model id. It carries member ranges in
 * two shapes: a list of member conditions per string key, and a set of strings per string key.
 * Every field starts null and is set and read through plain setters and getters, without copying.
 */
package kd.epm.eb.common.examine.domain;

import java.util.Set;
import java.util.List;
import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

public class ExamineGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Nothing here keeps this map and dimMemberRangeMap consistent with each other, and each
     * setter replaces only its own map.
     */
    private Map<String, List<MemberCondition>> dimMemberRangeInfo;
    private Long id;
    private Map<String, Set<String>> dimMemberRangeMap;
    private Long bizModelId;

    public String getName() {
        return name;
    }

    public Map<String, List<MemberCondition>> getDimMemberRangeInfo() {
        return dimMemberRangeInfo;
    }

    public Long getId() {
        return id;
    }

    public Map<String, Set<String>> getDimMemberRangeMap() {
        return dimMemberRangeMap;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDimMemberRangeInfo(Map<String, List<MemberCondition>> dimMemberRangeInfo) {
        this.dimMemberRangeInfo = dimMemberRangeInfo;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDimMemberRangeMap(Map<String, Set<String>> dimMemberRangeMap) {
        this.dimMemberRangeMap = dimMemberRangeMap;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
