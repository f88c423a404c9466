/*
 * Holds, for one rule id, the members the rule references per dimension: a map from dimension
 * number to a RuleViewRefMember that pairs that number with a view id and a set of member numbers.
 * The map and sets start empty and are returned directly by their getters, so callers fill them in
 * place.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RuleRefMember {
    /**
     * 规则id
     */
    private final Long ruleId ;
    /**
     * [key:维度编码]、[value:引用成员]
     */
    private final Map<String, RuleViewRefMember> refMemberMap=new HashMap<>(16);

    public RuleRefMember(Long ruleId){
        this.ruleId = ruleId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Map<String, RuleViewRefMember> getRefMemberMap() {
        return refMemberMap;
    }

    /**
     * Entry for one dimension; the dimension number and view id are fixed at construction, while
     * the member set grows through getMembers.
     */
    public static class RuleViewRefMember{
        private final String dimNumber;
        private final Long viewId;
        private final Set<String> members = new HashSet<>(16);

        public RuleViewRefMember(String  dimNumber,Long viewId){
            this.dimNumber=dimNumber;
            this.viewId=viewId;
        }

        public String getDimNumber() {
            return dimNumber;
        }

        public Long getViewId() {
            return viewId;
        }

        public Set<String> getMembers() {
            return members;
        }
    }

}
