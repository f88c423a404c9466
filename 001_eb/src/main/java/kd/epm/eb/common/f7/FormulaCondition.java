/*
 * Serializable record of a rule's scope on one dimension, with the dimension identified three ways
 * and the member conditions kept in a list. The list starts empty with room for four, so
 * getMemberList never returns null unless setMemberList is given null. That setter replaces the
 * list itself rather than copying into it.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The scope of a rule on one dimension: the dimension (id, number, short number) and the member
 * conditions chosen on it.
 */
public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimension;
    private String dimensionNumber;
    private String dimShortNumber;
    private List<MemberCondition> memberList = new ArrayList<>(4);

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
