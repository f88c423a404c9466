/*
 * Collect bill form plugin inheriting all behaviour from BgApplyBillMultColTreePlugin, with no
 * members of its own.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.applybill.BgApplyBillMultColTreePlugin;

public class OldCollectBillPlugin extends BgApplyBillMultColTreePlugin {
}
