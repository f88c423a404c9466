// Stand-in for the host platform: the base class of report form plugins.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
}
