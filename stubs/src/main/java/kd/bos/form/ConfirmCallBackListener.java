// Stand-in for the host platform: the callback id (and optionally the plugin) that hears a confirm box's answer.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final String className;

    /** The answer goes to every plugin of the view. */
    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (String) null);
    }

    /** The answer goes to the view's plugin of this class. */
    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId, plugin == null ? null : plugin.getClass().getName());
    }

    public ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plugin class that hears the answer, or null for every plugin. */
    public String getClassName() {
        return className;
    }
}
