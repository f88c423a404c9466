/*
 * Names one dimension member by its dimension number, member number and name, plus an integer
 * member range. The no-argument constructor leaves every field null, and the four-argument one
 * fills all four. There is no equals or hashCode, so two instances with the same values are still
 * different keys in a set or map.
 */
package kd.epm.eb.business.rejectbill.entity;

public class RejectMember {

    private String dimNumber;

    private String memberNumber;

    private String memberName;

    /**
     * This is a boxed Integer and may be null, so unboxing it into an int throws a
     * NullPointerException.
     */
    private Integer memberRange;

    public RejectMember(){}

    public RejectMember(String dimNumber, String memberNumber, String memberName, Integer memberRange) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
        this.memberName = memberName;
        this.memberRange = memberRange;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public Integer getMemberRange() {
        return memberRange;
    }

    public void setMemberRange(Integer memberRange) {
        this.memberRange = memberRange;
    }
}
