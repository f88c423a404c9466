package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A view point (or hidden) dimension of a template: a dimension fixed to one member for the whole report.
 */
public interface IViewPointDimensionEntry extends IBaseEntry {

    /**
     * May be null; fixed area building then ignores the entry.
     */
    IDimensionMember getMember();

    void setMember(IDimensionMember member);
}
