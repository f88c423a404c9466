package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * A confirm box a save check asks for: its message and the callback id its answer comes back
 * with.
 */
public class ShowConfirmInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;
    /**
     * The answer comes back with this id, e.g. "overwriteToSave_" followed by the save's callback
     * key.
     */
    private final String callBackKey;

    public ShowConfirmInfo(String message, String callBackKey) {
        this.message = message;
        this.callBackKey = callBackKey;
    }

    public String getMessage() {
        return message;
    }

    public String getCallBackKey() {
        return callBackKey;
    }
}
