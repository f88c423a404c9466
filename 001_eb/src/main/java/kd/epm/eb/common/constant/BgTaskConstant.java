package kd.epm.eb.common.constant;

/**
 * Keys of the budget task forms.
 */
public class BgTaskConstant {

    /**
     * One shared instance; the constructor is private.
     */
    private static final BgTaskConstant INSTANCE = new BgTaskConstant();

    /** The view point fields of the task and report forms that pick members through an F7. */
    private final String[] f7Keys = {"entity", "year", "period", "version", "datatype", "currency", "changetype", "audittrail", "metric"};

    private BgTaskConstant() {
    }

    public static BgTaskConstant getInstance() {
        return INSTANCE;
    }

    public String[] getF7Keys() {
        // Returns a copy so callers cannot change the shared key list.
        return f7Keys.clone();
    }
}
