/*
 * Form plugin that only runs the base class's initialization and adds nothing else.
 */
package kd.epm.eb.formplugin.dynamic.report;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DynamicReportPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }
}
