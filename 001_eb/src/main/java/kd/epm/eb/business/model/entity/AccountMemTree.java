/*
 * Tree node for account members that adds two plain string fields to the base node: an account
 * type and a debit or credit direction. Both stay null until their setters are called, and both
 * constructors hand straight to the base class.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 科目成员模型
 */
public class AccountMemTree extends AbstractDimensionMemTree {

  private static final long serialVersionUID = 1L;

  public AccountMemTree(DynamicObject model, Object dimension) {
    super(model, dimension);
  }

  public AccountMemTree() {
    super();
  }

  /**
   * 科目表中使用该字段记录科目类型
   */
  private String accounttype;

  /**
   * 报表科目表中使用该字段记录借贷方向
   */
  private String drcrdirect;

  public String getAccounttype() {
    return accounttype;
  }

  public void setAccounttype(String accounttype) {
    this.accounttype = accounttype;
  }

  public String getDrcrdirect() {
    return drcrdirect;
  }

  public void setDrcrdirect(String drcrdirect) {
    this.drcrdirect = drcrdirect;
  }

}
