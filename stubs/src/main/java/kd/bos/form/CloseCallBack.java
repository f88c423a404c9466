// Stand-in for the host platform: names the plugin (by class) and action id that hear a shown form's close.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements Serializable {
    private String controlKey;
    private static final long serialVersionUID = 1L;
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    /** The class of the opener's plugin that gets closedCallBack. */
    public String getControllerClassName() {
        return className;
    }

    public void setControllerClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /** The opener's control (an ICloseCallBack) that hears the close instead of a plugin. */
    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
