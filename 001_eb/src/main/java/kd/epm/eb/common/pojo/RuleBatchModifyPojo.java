/*
 * Describes one batch edit of rules: the model and business model the rules live in, the rule ids
 * to change, and the range members applied. The two lists are separate, so a range member entry is
 * not tied to a particular rule id by position or key here.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;

/**
 * Rules modified together: the model, business model, rule ids and the range members set on them.
 */
public class RuleBatchModifyPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Long businessModelIdLong;
    /**
     * A List, so duplicate ids are not removed here.
     */
    private List<Long> ruleIdLongList;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    public void setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }
}
