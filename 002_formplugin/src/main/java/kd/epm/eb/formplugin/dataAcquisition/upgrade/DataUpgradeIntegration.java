/*
 * Form plugin for the data collection upgrade page: clicks on the execute button start the upgrade
 * routine, and the model F7 picker is filtered through PluginUtils.setModelFilter with the current
 * view.
 */
package kd.epm.eb.formplugin.dataAcquisition.upgrade;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * @title: 数据采集升级整合集成版
 */
public class DataUpgradeIntegration extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String MODEL = "model";
    private static final String EXECUTE = "execute";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(EXECUTE);
        // The null check lets the plugin load on a layout without a model field, in which case no
        // F7 listener is registered.
        BasedataEdit basedataEdit = (BasedataEdit) getControl(MODEL);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the execute control starts the upgrade; other clicks go to the base class alone.
        if (EXECUTE.equals(key)) {
            dataUpgrade();
        }
    }

    private void dataUpgrade() {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field's F7 gets the model filter; other base data fields are left
        // unfiltered by this plugin.
        if (key.equals(MODEL)) {
            PluginUtils.setModelFilter(e, getView());
        }
    }
}
