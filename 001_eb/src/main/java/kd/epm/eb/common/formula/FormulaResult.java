/*
 * Holds either a successful value or an error message. The public constructor marks success, while
 * newErrorResult, the only way to build a failure, uses the private constructor, so its value
 * stays null.
 */
package kd.epm.eb.common.formula;

import java.io.Serializable;

/**
 * The value a formula yields, or the reason it yields none.
 */
public class FormulaResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;
    private boolean success;
    private String errorMsg;

    /**
     * A null value still counts as success, so check isSuccess rather than testing the value for
     * null.
     */
    public FormulaResult(Object value) {
        this.value = value;
        this.success = true;
    }

    private FormulaResult() {
    }

    public static FormulaResult newErrorResult(String errorMsg) {
        FormulaResult result = new FormulaResult();
        result.success = false;
        result.errorMsg = errorMsg;
        return result;
    }

    public Object getValue() {
        return value;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
