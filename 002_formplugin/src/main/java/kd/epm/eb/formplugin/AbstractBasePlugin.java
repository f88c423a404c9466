package kd.epm.eb.formplugin;

/**
 * Base of the product's edit plugins of base data and model pages.
 */
public abstract class AbstractBasePlugin extends AbstractFormPlugin {
}
