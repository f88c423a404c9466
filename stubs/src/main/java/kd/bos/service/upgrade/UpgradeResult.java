// Stand-in for the host platform: the outcome of an upgrade step.
package kd.bos.service.upgrade;

import java.io.Serializable;

public class UpgradeResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
