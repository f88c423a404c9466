/*
 * Carries one enum value attached to a metric member: the member's id and number, the value's
 * entry id, and the value's own number and name, as a bean with plain getters and setters.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * One enum value of a metric member (eb_enumvalue).
 */
public class ExcelEnumValueEntity {

    /** 指标成员id */
    private Long memberId;

    private String memberNumber;

    /**
     * Several enum values of one member share memberId and memberNumber; entryId, enumNumber and
     * enumName tell them apart.
     */
    private Long entryId;

    private String enumNumber;

    private String enumName;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getEnumNumber() {
        return enumNumber;
    }

    public void setEnumNumber(String enumNumber) {
        this.enumNumber = enumNumber;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }
}
