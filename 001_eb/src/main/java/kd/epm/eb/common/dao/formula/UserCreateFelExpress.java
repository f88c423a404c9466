package kd.epm.eb.common.dao.formula;

import kd.epm.eb.common.dao.formula.service.FelExpress;

/**
 * An account formula that a user wrote in a business rule (as opposed to one the system makes).
 */
public class UserCreateFelExpress extends FelExpress {

    private static final long serialVersionUID = 1L;

    /**
     * This is fixed at construction; only the enabled flag is added to what FelExpress holds.
     */
    private final boolean enable;

    public UserCreateFelExpress(String id, String name, boolean enable, Long modelId, String modelNumber, String script,
                                boolean templateExecute) {
        // FelExpress trims the script and turns a null script into an empty one.
        super(id, name, modelId, modelNumber, script, templateExecute);
        this.enable = enable;
    }

    /**
     * Whether the rule is enabled (only enabled rules are loaded as formulas).
     */
    public boolean isEnable() {
        return enable;
    }
}
