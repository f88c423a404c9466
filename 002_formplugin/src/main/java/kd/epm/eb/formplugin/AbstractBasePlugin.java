package kd.epm.eb.formplugin;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the product's edit plugins of base data and model pages.
 */
public abstract class AbstractBasePlugin extends AbstractFormPlugin {

    /**
     * One logger shared by every subclass, named after this base class rather than the subclass
     * that writes.
     */
    protected static final Log log = LogFactory.getLog(AbstractBasePlugin.class);
}
