// Stand-in for the host platform: the service of a view that holds its plugins.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    /** The view's plugins, in registry order. */
    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugIn(IFormPlugin plugin) {
        plugIns.add(plugin);
    }

    /** The plugin of this name (its plugin name, else its class name), or null. */
    public IFormPlugin getPlugin(String name) {
        for (IFormPlugin p : plugIns) {
            if (name != null && (name.equals(p.getPluginName()) || name.equals(p.getClass().getName()))) {
                return p;
            }
        }
        return null;
    }
}
