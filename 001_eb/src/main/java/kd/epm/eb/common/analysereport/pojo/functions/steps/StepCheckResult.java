/*
 * Pairs the step data gathered from a wizard step with any validation messages. As in
 * ConditionCheckResult, messages build up one per line and empty ones are ignored.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

/**
 * 步骤数据的校验结果：收集的数据和错误信息（多条按行拼接）。
 */
public class StepCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private FunctionStepData stepData;
    private String errorInfo;

    public FunctionStepData getStepData() {
        return stepData;
    }

    public void setStepData(FunctionStepData stepData) {
        this.stepData = stepData;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void addErrorInfo(String info) {
        if (info == null || info.isEmpty()) {
            return;
        }
        // hasError is checked before the assignment, so the first message is stored alone and each
        // later one follows a newline.
        errorInfo = hasError() ? errorInfo + "\n" + info : info;
    }

    public boolean hasError() {
        return errorInfo != null && !errorInfo.isEmpty();
    }
}
