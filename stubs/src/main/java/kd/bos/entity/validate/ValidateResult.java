// Stand-in for the host platform: the messages one validator gave.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String validateName;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String message;

    /** The validator's summary message: the one set, else its messages joined. */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo e : allErrorInfo) {
            sb.append(sb.length() == 0 ? "" : "; ").append(e.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getValidateName() {
        return validateName;
    }

    public void setValidateName(String validateName) {
        this.validateName = validateName;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }
}
