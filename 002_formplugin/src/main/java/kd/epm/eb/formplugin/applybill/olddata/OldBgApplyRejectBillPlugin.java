/*
 * Reject bill form plugin inheriting all behaviour from BgApplyBillBasePlugin, with no members of
 * its own.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin;

public class OldBgApplyRejectBillPlugin extends BgApplyBillBasePlugin {

}
