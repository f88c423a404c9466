package kd.epm.eb.budget.formplugin;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The base of the budget's form plugins: the host's form plugin with a log, hearing the F7 pickers
 * it registers itself on.
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Shared by every subclass, so log lines name this base class rather than the subclass.
     */
    protected static final Log log = LogFactory.getLog(AbstractBaseFormPlugin.class);

    /** Before an F7 picker the plugin listens to opens; plugins set its filters here. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /** The form's entity. */
    public String getBizEntityNumber() {
        return getView().getEntityId();
    }
}
