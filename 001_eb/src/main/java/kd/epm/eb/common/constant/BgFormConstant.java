package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants of the budgeting forms.
 */
public class BgFormConstant {

    /** The route of the budgeting tables (t_eb_*). */
    public static final DBRoute DBROUTE = BgBaseConstant.epm;

    /**
     * Not instantiable. DBROUTE is the same route object as BgBaseConstant.epm.
     */
    private BgFormConstant() {
    }
}
