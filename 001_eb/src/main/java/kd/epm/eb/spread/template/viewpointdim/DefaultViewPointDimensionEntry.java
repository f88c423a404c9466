/*
 * Holds the dimension and the one member that a view point entry fixes for the report, as plain
 * fields set and read through the interface's accessors. Both stay null until they are set.
 */
package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private IDimensionMember member;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public IDimensionMember getMember() {
        return member;
    }

    @Override
    public void setMember(IDimensionMember member) {
        this.member = member;
    }
}
