/*
 * Describes one rule range: its id, name and number, the members it covers as RuleRangMemberPojo
 * entries, and a necessary flag that defaults to false. RuleManageRowPojo keeps a list of these.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleRangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String nameString;
    private String numberString;
    /**
     * The member list is stored and returned as the same reference, so callers edit it in place
     * through the getter.
     */
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    private boolean necessaryBoolean;

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }

    public void setNecessaryBoolean(boolean necessaryBoolean) {
        this.necessaryBoolean = necessaryBoolean;
    }
}
