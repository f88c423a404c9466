/*
 * Audit bill form plugin inheriting all behaviour from BgApplyAuditBillPlugin, with no members of
 * its own.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.applybill.BgApplyAuditBillPlugin;

public class OldApplyAuditBillPlugin extends BgApplyAuditBillPlugin {

}
