/*
 * A dimension member tree node that adds nothing of its own to AbstractDimensionMemTree beyond its
 * two constructors.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
* 明细数据类型成员树
*
*/
public class DataTypeMemTree extends AbstractDimensionMemTree {

	private final static long serialVersionUID = 1L;

	public DataTypeMemTree(){

	}

	public DataTypeMemTree(DynamicObject model,Object dimension){
        super(model, dimension);
	}
}
