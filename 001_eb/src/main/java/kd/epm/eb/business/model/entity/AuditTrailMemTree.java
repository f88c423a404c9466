/*
 * Tree node for audit trail members that adds two string fields, isdatacollect and use, to the
 * base node. Neither is set by the constructors, which pass straight to the base class, so both
 * start as null.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审计追踪模型
 */
public class AuditTrailMemTree extends AbstractDimensionMemTree {

  private static final long serialVersionUID = 1L;

  private String isdatacollect;

  private String use;

  public String getIsdatacollect() {
    return isdatacollect;
  }

  public void setIsdatacollect(String isdatacollect) {
    this.isdatacollect = isdatacollect;
  }

  public AuditTrailMemTree() {
    super();
  }

  public String getUse() {
    return use;
  }

  public void setUse(String use) {
    this.use = use;
  }

  public AuditTrailMemTree(DynamicObject model, Object dimension) {
    super(model, dimension);
  }

}
