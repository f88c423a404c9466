/*
 * User-defined dimension member node with no members of its own; both constructors defer to the
 * shared tree node base.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class UserDefinedMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    public UserDefinedMemTree() {

    }

    public UserDefinedMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }
}
