/*
 * Outcome of evaluating a condition: a success flag and a result string, set through the
 * two-argument constructor or through the setters.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;

public class ConditionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String result;
    private boolean succeed;

    /**
     * Leaves succeed false and result null until they are set.
     */
    public ConditionResult() {
    }

    public ConditionResult(boolean succeed, String result) {
        this.succeed = succeed;
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }
}
