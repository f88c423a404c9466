/*
 * A dimension member tree node that adds one Long currency value to the inherited tree state; the
 * value starts at 0 rather than null.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
* 实体成员树
*
*/
public class EntityMemTree extends AbstractDimensionMemTree {

	private final static long serialVersionUID = 1L;
	//实体币种
	private Long currency=0L;

	public EntityMemTree(){

	}

	public EntityMemTree(DynamicObject model,Object dimension){
        super(model, dimension);
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

}
