package kd.epm.eb.olap.api.base;

import java.math.BigDecimal;

/**
 * A value held by a cube cell or a request property.
 */
public interface IKDValue {

    Object getValue();

    /**
     * True only for a value held as a number; text that parses as one does not count.
     */
    boolean isDecimal();

    /**
     * The value as a decimal; null when it is empty or not a number.
     */
    BigDecimal getDecimal();

    void setDecimal(BigDecimal value);

    /**
     * The value as text; null when it is empty.
     */
    String getString();
}
