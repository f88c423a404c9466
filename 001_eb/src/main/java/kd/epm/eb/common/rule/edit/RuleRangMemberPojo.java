/*
 * Describes one member chosen in a rule range: its id, number and name, whether it is a variable,
 * its scope, aggregation and leaf flags, a view id, and a range enum name and number. An entry
 * marked with propBoolean can point at another entry of the same type and hold a list of
 * property-value entries of that type too. The entries therefore form a tree of RuleRangMemberPojo
 * nodes.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleRangMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String numberString;
    private String nameString;
    /**
     * This is a boxed Boolean, so variable can be null as well as true or false. The primitive
     * hasAggBoolean, propBoolean and leafBoolean default to false instead.
     */
    private Boolean variable;
    private String scopeString;
    private boolean hasAggBoolean;
    /**
     * This list and propRuleRangMemberPojo both hold the same type. A recursive walk over them
     * ends only where they are null or empty, and nothing here stops an entry from referring back
     * to itself.
     */
    private List<RuleRangMemberPojo> propValueRuleRangMemberPojoList;
    private boolean propBoolean;
    private RuleRangMemberPojo propRuleRangMemberPojo;
    private boolean leafBoolean;
    /**
     * The range enum's name and number are two strings set separately, and nothing here checks
     * that they match.
     */
    private String rangEnumNameString;
    private String viewIdString;
    private String rangEnumNumberString;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Boolean getVariable() {
        return variable;
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setHasAggBoolean(boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public List<RuleRangMemberPojo> getPropValueRuleRangMemberPojoList() {
        return propValueRuleRangMemberPojoList;
    }

    public void setPropValueRuleRangMemberPojoList(List<RuleRangMemberPojo> propValueRuleRangMemberPojoList) {
        this.propValueRuleRangMemberPojoList = propValueRuleRangMemberPojoList;
    }

    public boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
    }

    public boolean getLeafBoolean() {
        return leafBoolean;
    }

    public void setLeafBoolean(boolean leafBoolean) {
        this.leafBoolean = leafBoolean;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }
}
