package kd.epm.eb.budget.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The base of the budget's form plugins: the host's form plugin with a log.
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(AbstractBaseFormPlugin.class);
}
