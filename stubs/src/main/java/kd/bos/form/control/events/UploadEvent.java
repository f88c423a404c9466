// Stand-in for the host platform: files uploaded to (or removed from) an upload control: their urls.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Holds an upload's urls and callback key, plus a settable cancel flag and message.
 */
public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;
    private final String callbackKey;
    private boolean cancel;
    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
