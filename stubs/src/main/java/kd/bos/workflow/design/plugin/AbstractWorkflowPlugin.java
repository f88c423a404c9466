// Stand-in for the host platform: the base of a plugin of the workflow's forms.
package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {
}
