/*
 * Operators map a sign character to a BigDecimal operation. getBySign maps a sign back to its
 * constant, or null if none matches, and apply evaluates two operands.
 */
package kd.epm.eb.common.analysereport.constants;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 维度组公式的四则运算符。
 */
public enum LogicOperationEnum {
    /** 加 */
    PLUS("+"),
    /** 减 */
    MINUS("-"),
    /** 乘 */
    MULTIPLY("*"),
    /** 除 */
    DIVIDE("/");

    private final String sign;

    LogicOperationEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    /**
     * 计算 left 运算 right；除法保留 digit 位小数，除数为 0 时结果为 0。
     */
    public BigDecimal apply(BigDecimal left, BigDecimal right, int digit) {
        switch (this) {
            case MINUS:
                return left.subtract(right);
            case MULTIPLY:
                return left.multiply(right);
            case DIVIDE:
                // Rounds half up to digit places, e.g. 10 / 3 with digit 2 gives 3.33 and 2 / 3
                // gives 0.67; a zero divisor yields 0 instead of throwing ArithmeticException.
                return right.signum() == 0 ? BigDecimal.ZERO : left.divide(right, digit, RoundingMode.HALF_UP);
            case PLUS:
            default:
                return left.add(right);
        }
    }

    public static LogicOperationEnum getBySign(String sign) {
        for (LogicOperationEnum value : values()) {
            if (value.sign.equals(sign)) {
                return value;
            }
        }
        return null;
    }
}
