/*
 * Wraps one value for cells and request properties. Every Number is turned into a BigDecimal on
 * construction, so decimal checks and conversions only have to handle BigDecimal and text.
 * getDecimal also parses text, getString prints decimals without an exponent, and equality
 * compares the wrapped values.
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * A cell or property value: numbers are kept as BigDecimal, anything else as given.
 */
public class KDValue implements IKDValue, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared flag value; Properties.isTrue accepts it because getString returns "true".
     */
    public static final KDValue TRUE = new KDValue("true");

    private Object value;

    public KDValue(Object value) {
        this.value = normalize(value);
    }

    public static KDValue valueOf(Object value) {
        return new KDValue(value);
    }

    /**
     * The conversion goes through toString, so a Double 0.1 becomes BigDecimal 0.1 rather than its
     * binary expansion. Non-numeric types are kept as given.
     */
    private static Object normalize(Object value) {
        if (value instanceof BigDecimal || value == null) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isDecimal() {
        return value instanceof BigDecimal;
    }

    @Override
    public BigDecimal getDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are dropped before parsing, so " 12.5 " gives 12.5, while
                // "abc" gives null.
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void setDecimal(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String getString() {
        if (value == null) {
            return null;
        }
        // toPlainString keeps a value such as 1E+3 as "1000".
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Uses BigDecimal.equals, which counts scale, so 1.0 and 1.00 are not equal.
        return o instanceof KDValue && Objects.equals(value, ((KDValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return getString();
    }
}
