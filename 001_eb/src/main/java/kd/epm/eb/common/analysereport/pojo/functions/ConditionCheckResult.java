/*
 * Holds the condition built from condition rows along with any error text. Messages are added one
 * at a time and joined with newlines. Callers test hasError rather than the text itself.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;

/**
 * 条件分录的校验结果：组装的条件和错误信息（多条按行拼接）。
 */
public class ConditionCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private JudgeCondition condition;
    private String errorInfo;

    public JudgeCondition getCondition() {
        return condition;
    }

    public void setCondition(JudgeCondition condition) {
        this.condition = condition;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void addErrorInfo(String info) {
        if (info == null || info.isEmpty()) {
            return;
        }
        // Adding "a" and then "b" gives "a\nb". A null or empty message is dropped before this
        // line, so it never adds a blank line.
        errorInfo = hasError() ? errorInfo + "\n" + info : info;
    }

    public boolean hasError() {
        return errorInfo != null && !errorInfo.isEmpty();
    }
}
