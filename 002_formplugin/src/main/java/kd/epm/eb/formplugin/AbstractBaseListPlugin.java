package kd.epm.eb.formplugin;

/**
 * The list plugins' base under the name the system-level lists (parameters, mappings, role
 * assignment) use: the product's list plugin base, for lists that are not tied to a model.
 */
public abstract class AbstractBaseListPlugin extends AbstractListPlugin {
}
