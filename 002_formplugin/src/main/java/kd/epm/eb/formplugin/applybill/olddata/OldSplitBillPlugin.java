/*
 * Split bill form plugin reusing OldCollectAuditBillPlugin unchanged, with no members of its own.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.applybill.IApAuditBill;

public class OldSplitBillPlugin extends OldCollectAuditBillPlugin implements IApAuditBill {

}
