/*
 * Carries one dimension's number together with the members chosen for it; DsDataModel keeps lists
 * of these for its text and hidden fields, and the processors read getDimNumber from each text
 * field to build their columns.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

public class DimensionDto {
    /**
     * 维度标识
     */
    private String dimNumber;
    /**
     * 已选的维度成员
     */
    private List<DimMemberDto> members;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<DimMemberDto> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberDto> members) {
        this.members = members;
    }
}
