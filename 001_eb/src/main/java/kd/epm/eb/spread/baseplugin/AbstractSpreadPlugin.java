package kd.epm.eb.spread.baseplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the form plugins that show a spread (template designers): a form plugin whose view
 * and page cache the subclasses keep their template model in.
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin {
}
