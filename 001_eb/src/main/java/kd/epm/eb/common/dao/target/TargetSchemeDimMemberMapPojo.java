/*
 * Holds one row of a target scheme's member mapping as a plain mutable bean. It has only the
 * implicit no-argument constructor, and each of its eight fields starts null and changes only
 * through its own setter, so a reader must null-check any part that the writer left unset.
 */
package kd.epm.eb.common.dao.target;

import java.io.Serializable;

/**
 * One member mapping of a target scheme dimension: the source member and the target member (number
 * and name) and, for accounts, the auxiliary dimension and member.
 */
public class TargetSchemeDimMemberMapPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Number of the source member. scrMemberName next to it holds that member's name, and the two
     * are set independently, so nothing keeps them in step.
     */
    private String scrMember;
    private String scrMemberName;
    private String tarMember;
    private String tarMemberName;
    /**
     * The auxiliary dimension is kept both as an id here and as text in subDimension; neither
     * setter derives one from the other.
     */
    private Long subDimensionId;
    private String subDimension;
    private String subMember;
    private String subMemberName;

    public String getScrMember() {
        return scrMember;
    }

    public void setScrMember(String scrMember) {
        this.scrMember = scrMember;
    }

    public String getScrMemberName() {
        return scrMemberName;
    }

    public void setScrMemberName(String scrMemberName) {
        this.scrMemberName = scrMemberName;
    }

    public String getTarMember() {
        return tarMember;
    }

    public void setTarMember(String tarMember) {
        this.tarMember = tarMember;
    }

    public String getTarMemberName() {
        return tarMemberName;
    }

    public void setTarMemberName(String tarMemberName) {
        this.tarMemberName = tarMemberName;
    }

    public Long getSubDimensionId() {
        return subDimensionId;
    }

    public void setSubDimensionId(Long subDimensionId) {
        this.subDimensionId = subDimensionId;
    }

    public String getSubDimension() {
        return subDimension;
    }

    public void setSubDimension(String subDimension) {
        this.subDimension = subDimension;
    }

    public String getSubMember() {
        return subMember;
    }

    public void setSubMember(String subMember) {
        this.subMember = subMember;
    }

    public String getSubMemberName() {
        return subMemberName;
    }

    public void setSubMemberName(String subMemberName) {
        this.subMemberName = subMemberName;
    }
}
