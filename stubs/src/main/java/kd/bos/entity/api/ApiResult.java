// Stand-in for the host platform: the answer of a web API: success flag, data, message and error code.
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private Object data;
    private String message;
    private String errorCode;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        r.errorCode = "0";
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.success = false;
        r.message = message;
        r.errorCode = "1";
        return r;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = fail(message);
        r.errorCode = errorCode;
        return r;
    }

    /** A failure carrying the exception's message. */
    public static ApiResult ex(Throwable e) {
        ApiResult r = fail(e.getMessage());
        r.errorCode = "500";
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return success ? "success: " + data : "fail(" + errorCode + "): " + message;
    }
}
