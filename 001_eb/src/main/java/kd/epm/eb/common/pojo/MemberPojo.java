/*
 * Pairs a member's id, number and name with the DimensionPojo it belongs to, held by reference so
 * several members can share one dimension object; serializing a member serializes that dimension
 * too.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A dimension member as the front end shows it, with its dimension.
 */
public class MemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DimensionPojo dimensionPojo;
    /**
     * Boxed Long, so unset stays null and two ids compare with equals, not ==.
     */
    private Long memberIdLong;
    private String memberNumberString;
    private String memberNameString;

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public void setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
    }
}
