// Stand-in for the host platform: the plugin of the role edit form (its function permission tree).
package kd.bos.permission.formplugin.plugin;

public class RoleEditNewPlugin extends AbstractFuncPermPlugin {
    /** Whether the role still uses data rules of the old kind. */
    protected boolean hasEnableOldDataRule;
}
