package kd.epm.eb.spread.template.pagedim;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A page dimension of a template: a dimension whose member the user picks on the page view panel, from the
 * members listed here.
 */
public interface IPageDimensionEntry extends IBaseEntry {

    List<IDimensionMember> getMembers();

    void setMembers(List<IDimensionMember> members);

    /**
     * Appends one member after those already listed; the spread manager drops repeats by number
     * when it expands the members.
     */
    void addOneMember(IDimensionMember member);
}
