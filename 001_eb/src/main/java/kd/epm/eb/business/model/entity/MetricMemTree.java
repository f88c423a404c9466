/*
 * A dimension member tree node carrying four extra strings alongside the inherited tree state:
 * versiontype, datatype, isagg and use. Each is a plain field with a getter and setter. Nothing
 * here validates or derives them, and all start as null.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
* 指标成员树
*
*/
public class MetricMemTree extends AbstractDimensionMemTree {

	private static final long serialVersionUID = 1L;
	private String versiontype;
	private String datatype;
	private String isagg;
	private String use;

	public MetricMemTree(){

	}

	public MetricMemTree(DynamicObject model,Object dimension){
		super(model, dimension);
	}

	public String getVersiontype() {
		return versiontype;
	}

	public void setVersiontype(String versiontype) {
		this.versiontype = versiontype;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getIsagg() {
		return isagg;
	}

	public void setIsagg(String isagg) {
		this.isagg = isagg;
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}
}
