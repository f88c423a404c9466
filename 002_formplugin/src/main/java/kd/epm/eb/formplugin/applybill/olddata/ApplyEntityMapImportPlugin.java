/*
 * Apply-entity map import plugin inheriting all behaviour from BgApplyBillImportBasePlugin.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;

public class ApplyEntityMapImportPlugin extends BgApplyBillImportBasePlugin {

}
