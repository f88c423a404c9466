/*
 * Wraps the dimension placed on a template area's columns, in a serializable bean whose dimension
 * stays null until set.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

/** A column dimension of a template area. */
public class ColDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}
