/*
 * List plugin registered as an F7 selection listener whose handler leaves the selection event
 * unchanged, so lookups behave as the base list plugin sets them.
 */
package kd.epm.eb.formplugin.applybill.olddata;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class OldAuditBillListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
