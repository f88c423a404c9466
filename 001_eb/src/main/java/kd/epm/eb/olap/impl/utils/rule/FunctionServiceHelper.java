package kd.epm.eb.olap.impl.utils.rule;

/**
 * Helpers for the function references of rule formulas.
 */
public class FunctionServiceHelper {

    /** Key prefix of the member items of a rule formula, as in MBR:[formult`123]. */
    public static final String MEMBER_KEY_PREFIX = "formult`";

    private FunctionServiceHelper() {
    }

    /**
     * Whether a formula item key refers to a function: items are either members, whose keys start
     * with "formult`", or functions.
     */
    public static boolean isFunctionKey(String key) {
        // Null and empty keys count as neither members nor functions, so they give false.
        return key != null && !key.isEmpty() && !key.startsWith(MEMBER_KEY_PREFIX);
    }
}
