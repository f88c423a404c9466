/*
 * Carries the details of one rule error: the dimensions and members involved as DimensionPojo and
 * MemberPojo lists, the id and name of a business control range, and the rule's number. Each value
 * is read and written through its own getter and setter.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleErrorPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists are stored as given and not copied, so later changes the caller makes to them
     * show through this object.
     */
    private List<DimensionPojo> dimensionPojoList;
    private List<MemberPojo> memberPojoList;
    /**
     * The range id and the range name are separate fields set independently, so one can be filled
     * while the other stays null.
     */
    private Long bizctrlrangeIdLong;
    private String ruleNumberString;
    private String bizctrlrangeNameString;

    public List<DimensionPojo> getDimensionPojoList() {
        return dimensionPojoList;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public Long getBizctrlrangeIdLong() {
        return bizctrlrangeIdLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public String getBizctrlrangeNameString() {
        return bizctrlrangeNameString;
    }

    public void setBizctrlrangeNameString(String bizctrlrangeNameString) {
        this.bizctrlrangeNameString = bizctrlrangeNameString;
    }

    public void setDimensionPojoList(List<DimensionPojo> dimensionPojoList) {
        this.dimensionPojoList = dimensionPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public void setBizctrlrangeIdLong(Long bizctrlrangeIdLong) {
        this.bizctrlrangeIdLong = bizctrlrangeIdLong;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }
}
