/*
 * Serializable row of a judgment condition. It holds the left and right operands as long values, a
 * right-value type code, a fixed numeric right value, the comparison and connecting signs, and
 * flags for an opening or closing bracket.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.math.BigDecimal;

public class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String compareSign;
    private String connectSign;
    /**
     * Kept as a plain string; ConditionCompareType.getTypeByVal turns a code such as "4" into
     * SUBDATA and returns null for anything else.
     */
    private String rightValueType;
    private BigDecimal rightNumVal;
    /**
     * Primitive longs default to 0 when unset, so a 0 operand cannot be told apart from a missing
     * one.
     */
    private long leftVal;
    private long rightVal;
    /**
     * Each flag records at most one bracket on this row.
     */
    private boolean hasLeftBracket;
    private boolean hasRightBracket;

    public String getCompareSign() {
        return compareSign;
    }

    public void setCompareSign(String compareSign) {
        this.compareSign = compareSign;
    }

    public String getConnectSign() {
        return connectSign;
    }

    public void setConnectSign(String connectSign) {
        this.connectSign = connectSign;
    }

    public String getRightValueType() {
        return rightValueType;
    }

    public void setRightValueType(String rightValueType) {
        this.rightValueType = rightValueType;
    }

    public BigDecimal getRightNumVal() {
        return rightNumVal;
    }

    public void setRightNumVal(BigDecimal rightNumVal) {
        this.rightNumVal = rightNumVal;
    }

    public long getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(long leftVal) {
        this.leftVal = leftVal;
    }

    public long getRightVal() {
        return rightVal;
    }

    public void setRightVal(long rightVal) {
        this.rightVal = rightVal;
    }

    public boolean isHasLeftBracket() {
        return hasLeftBracket;
    }

    public void setHasLeftBracket(boolean hasLeftBracket) {
        this.hasLeftBracket = hasLeftBracket;
    }

    public boolean isHasRightBracket() {
        return hasRightBracket;
    }

    public void setHasRightBracket(boolean hasRightBracket) {
        this.hasRightBracket = hasRightBracket;
    }
}
