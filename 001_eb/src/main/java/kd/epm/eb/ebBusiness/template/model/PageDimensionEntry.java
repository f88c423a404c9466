package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

/** A page dimension of a template (its member is chosen on the report). */
public class PageDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the dimension is stored; the member is picked on the report, so no member belongs to
     * the template's page entry.
     */
    private Dimension dimension;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}
