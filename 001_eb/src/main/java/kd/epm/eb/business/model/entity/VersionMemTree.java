/*
 * Version dimension member node that extends the shared tree node base with a version type string
 * and an actual-data flag. The flag is kept as text and defaults to "0" until a caller sets it.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 版本成员树
 */
public class VersionMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    private String vtype;

    private String isactual = "0";

    public VersionMemTree() {
    }

    public VersionMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public String getVtype() {
        return vtype;
    }

    public void setVtype(String vtype) {
        this.vtype = vtype;
    }

    public String getIsactual() {
        return isactual;
    }

    public void setIsactual(String isactual) {
        this.isactual = isactual;
    }

}
