/*
 * Approve record list plugin adding nothing to the platform AbstractListPlugin.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.bos.list.plugin.AbstractListPlugin;

public class OldApproveRecordListFormPlugin extends AbstractListPlugin {
}
