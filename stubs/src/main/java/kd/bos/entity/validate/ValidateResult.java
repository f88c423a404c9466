// Stand-in for the host platform: the messages one validator gave.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String validateName;
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public String getValidateName() {
        return validateName;
    }

    public void setValidateName(String validateName) {
        this.validateName = validateName;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }
}
