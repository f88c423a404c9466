// Stand-in for the host platform: a parsed Excel-style formula, evaluated over named variables.
package kd.bos.formula.excel;

import java.util.Map;

public abstract class Expr {
    /** The formula's value for the given variables (numbers come out as BigDecimal). */
    public abstract Object eval(Map<String, Object> variables);
}
