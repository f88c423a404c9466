package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * One dimension of a row or column partition with the members it lays out; a floating area adds new members
 * under the default parent.
 */
public interface IRowColDimensionEntry extends IBaseEntry {

    List<IDimensionMember> getMembers();

    void setMembers(List<IDimensionMember> members);

    /**
     * Appends to the member list. Implementations may have to create the list first if it was set
     * to null.
     */
    void addOneMember(IDimensionMember member);

    String getDefaultParentNum();

    void setDefaultParentNum(String defaultParentNum);
}
