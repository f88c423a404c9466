/*
 * A dimension member tree node that carries one extra string, changeway, alongside the inherited
 * tree state; both constructors defer to AbstractDimensionMemTree.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeTypeMemTree extends AbstractDimensionMemTree {

	private final static long serialVersionUID = 1L;

	private String changeway;

	public ChangeTypeMemTree(){

	}

	public ChangeTypeMemTree(DynamicObject model,Object dimension){
        super(model, dimension);
	}

	public String getChangeway() {
		return changeway;
	}

	public void setChangeway(String changeway) {
		this.changeway = changeway;
	}
}
