package kd.epm.eb.common.constant;

/**
 * Constants of the expression parser.
 */
public class ExprConstants {

    /** The characters that are operators in an expression (parentheses, brackets and braces are not). */
    private static final char[] OPERATIONS = {'+', '-', '*', '/', '%', '^', '=', '>', '<', '&', '|'};

    private ExprConstants() {
    }

    public static char[] getOperations() {
        // Returns a copy on each call, so callers cannot alter the operator set.
        return OPERATIONS.clone();
    }
}
