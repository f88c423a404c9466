package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * A parsed formula of a calculated column.
 */
public interface Iexpression {

    void setContext(ExpressionContext context);

    /**
     * The result is a BigDecimal, so callers get exact decimal values, not double rounding.
     */
    BigDecimal calculate();
}
