package kd.epm.eb.budget.formplugin.template.model;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.spread.adaptor.SpreadJsAction;

/**
 * The spread service of a form that shows a template in a spread (such as the template export): it takes the
 * spread's events for the form's plugin, as the report forms' service does.
 */
public class SpreadDataModel extends SpreadJsAction {

    public SpreadDataModel(AbstractFormPlugin plugin) {
        // The second argument of the base service is left null; only the plugin is handed on.
        super(plugin, null);
    }
}
