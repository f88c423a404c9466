/*
 * Holds one page dimension and its candidate members; the member list starts empty, keeps
 * insertion order and is handed out as is.
 */
package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultPageDimensionEntry implements IPageDimensionEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>(16);

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    @Override
    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    @Override
    public void addOneMember(IDimensionMember member) {
        // Rebuilds the list when setMembers stored null, so the append never meets a null list;
        // duplicates are appended again.
        if (members == null) {
            members = new ArrayList<>(16);
        }
        members.add(member);
    }
}
