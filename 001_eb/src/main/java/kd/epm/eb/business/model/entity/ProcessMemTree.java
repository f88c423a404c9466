/*
 * Process dimension member node that adds nothing to the shared tree node base; the second
 * constructor only hands model and dimension to it.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ProcessMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    public ProcessMemTree() {

    }

    public ProcessMemTree(DynamicObject model, Object dimension ) {
        super(model, dimension);
    }
}
