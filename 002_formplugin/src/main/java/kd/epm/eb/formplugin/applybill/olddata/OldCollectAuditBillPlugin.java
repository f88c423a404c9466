/*
 * Collect audit form plugin combining BgApplyBillMultColTreePlugin behaviour with the IApAuditBill
 * interface, adding no members.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.applybill.BgApplyBillMultColTreePlugin;
import kd.epm.eb.formplugin.applybill.IApAuditBill;

public class OldCollectAuditBillPlugin extends BgApplyBillMultColTreePlugin implements IApAuditBill {

}
