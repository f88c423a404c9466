// Stand-in for the host platform: the result of an operation: success, the records it went through, messages.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Collects an operation's outcome. isSuccess is true only while the flag holds, no error info has
 * been added, and the validation result succeeds. getAllErrorOrValidateInfo lists the operation's
 * own errors before the validators' messages.
 */
public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    /** True when the operation succeeded and no error was recorded. */
    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty() && validateResult.isSuccess();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    /** The bill numbers by record id. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    /** The operation's own errors, then the validators' messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> out = new ArrayList<>(allErrorInfo);
        out.addAll(validateResult.getAllErrorInfo());
        return out;
    }
}
