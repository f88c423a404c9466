/*
 * Bill list form plugin adding nothing to AbstractFormPlugin's behaviour.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.epm.eb.formplugin.AbstractFormPlugin;

public class OldBillListPlugin extends AbstractFormPlugin {

}
