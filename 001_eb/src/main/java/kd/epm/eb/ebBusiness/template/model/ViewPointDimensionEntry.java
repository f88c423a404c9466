/*
 * Pairs a template dimension with the one member it is fixed to; both are plain beans, null until
 * set, and read from the template JSON's viewPointDimensionEntries.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

/** A view-point dimension of a template, fixed to one member. */
public class ViewPointDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;
    private Member member;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
}
