// Stand-in for the host platform: the plugin of the form that assigns permissions to a user directly (its function
// permission tree).
package kd.bos.permission.formplugin.plugin;

public class UserDirectAssignPermPlugin extends AbstractFuncPermPlugin {
}
