/*
 * Apply bill form plugin inheriting all behaviour from BgApplyBillPluginNew, with no members of
 * its own.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew;

public class OldApplyBillPlugin extends BgApplyBillPluginNew {

}
