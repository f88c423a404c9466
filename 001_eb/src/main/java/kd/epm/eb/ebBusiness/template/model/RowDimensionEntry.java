/*
 * Wraps the dimension placed on a template area's rows; the bean's dimension stays null until set.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

/** A row dimension of a template area. */
public class RowDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}
