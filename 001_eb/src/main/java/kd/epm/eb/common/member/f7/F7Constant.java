package kd.epm.eb.common.member.f7;

/**
 * Constants of the member F7 tree: the ids of the nodes that group the period variables (kept
 * apart from member ids, which are positive) and the fields a node shows.
 */
public class F7Constant {

    /** The root node of the variables. */
    public static final Long VAR_TYPE_ID = -1L;
    /** The node of the year (multi-period) variables, under the variable root. */
    public static final Long MULTI_VAR_ID = -2L;
    /** The node of the period (single) variables, under the variable root. */
    public static final Long SINGLE_VAR_ID = -3L;

    /** The fields a node shows: number, then name. */
    public static final String[] DEFAULT_SHOW_FIELDS = {"number", "name"};

    /**
     * Holds constants only and is never instantiated.
     */
    private F7Constant() {
    }
}
