// Stand-in for the host platform: the results of an operation's validators.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    /** Every message of every validator. */
    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> out = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            out.addAll(r.getAllErrorInfo());
        }
        return out;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }
}
