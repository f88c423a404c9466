/*
 * Project dimension member node that extends the shared tree node base with one data type string;
 * the constructors either build a bare node or pass model and dimension up.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ProjectMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    /**
     * Holds whatever data type string the caller sets; it is null until set.
     */
    private String datatype;

    public ProjectMemTree() {

    }

    public ProjectMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
}
