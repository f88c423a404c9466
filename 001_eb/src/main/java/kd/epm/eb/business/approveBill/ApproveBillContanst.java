/*
 * Constant keys that tell task and scheme business organisations apart and pass the report id,
 * type and name.
 */
package kd.epm.eb.business.approveBill;

/**
 * 审批单常量
 */
public class ApproveBillContanst {

    //区分任务的业务组织和方案的业务组织
    public static final String VIEW_ORG_TASK = "ls_orgid";
    public static final String VIEW_ORG_SCHEMA = "org";

    //通过报表传參
    public static final String VIEW_REPORTID = "ls_reportid";
    public static final String VIEW_REPORTTYPE = "ls_reporttype";
    public static final String VIEW_REPORTNAME = "ls_reportname";

}
