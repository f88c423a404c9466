/*
 * Adds no fields or behaviour to its parent; it only fixes the serial version id.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 全面预算（EB）的报表提交信息：审批单用 eb_approvebill_bg，期间与年分开存放在提交维度中。
 */
public class ApproveBillSubMitInfoEB extends ApproveBillSubMitInfo {

    private static final long serialVersionUID = 1L;
}
