package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A member item of a rule formula: its key in the formula, the rule it belongs to, the id of its
 * main (account) member and the members of every dimension it refers to.
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;
    private Long mainDimMemberId;
    private Long ruleId;
    /**
     * Starts as an empty list, but setRefDimMembers may replace it with null. The two methods
     * below allow for that.
     */
    private List<DimMemberPojo> refDimMembers = new ArrayList<>(8);

    public FormulaMemberPojo() {
    }

    public FormulaMemberPojo(String memberKey, Long mainDimMemberId, Long ruleId) {
        this.memberKey = memberKey;
        this.mainDimMemberId = mainDimMemberId;
        this.ruleId = ruleId;
    }

    /**
     * Adds a referred member of one dimension.
     */
    public void addRefDimMember(Long id, String number, String longNumber, String name, String dimNumber,
                                String dimShortNumber, String dataModelNumber) {
        // Creates the list again when a caller has set it to null.
        if (refDimMembers == null) {
            refDimMembers = new ArrayList<>(8);
        }
        // Duplicates are not checked. A second member of the same dimension is appended, and a
        // lookup returns the first one.
        refDimMembers.add(new DimMemberPojo(id, number, longNumber, name, dimNumber, dimShortNumber, dataModelNumber));
    }

    /**
     * The referred member of the dimension with this number (case ignored), or null.
     */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        // A null dimension number, or no list, gives null rather than throwing.
        if (refDimMembers == null || dimNumber == null) {
            return null;
        }
        for (DimMemberPojo member : refDimMembers) {
            // Case is ignored, so "Account" matches a member of dimension "ACCOUNT". A member with
            // a null dimNumber never matches.
            if (dimNumber.equalsIgnoreCase(member.getDimNumber())) {
                return member;
            }
        }
        return null;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Returns the live list, or null if it was set so, so changes made through it show here.
     */
    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    /**
     * Keeps the caller's list, not a copy. Null is accepted.
     */
    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }
}
