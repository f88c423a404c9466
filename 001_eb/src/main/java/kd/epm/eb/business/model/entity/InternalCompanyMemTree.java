/*
 * A dimension member tree node with no state or behaviour beyond AbstractDimensionMemTree's two
 * constructors.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 内部交易公司成员树
 *
 */
public class InternalCompanyMemTree extends AbstractDimensionMemTree {


    private final static long serialVersionUID = 1L;

    public InternalCompanyMemTree() {

    }


    public InternalCompanyMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

}
