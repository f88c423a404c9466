package kd.epm.eb.common.constant;

import java.math.BigDecimal;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the budgeting services: the database route of the EPM tables and common numbers.
 */
public class BgBaseConstant {

    /** The route of the EPM (budget) tables, t_eb_*. */
    public static final DBRoute epm = DBRoute.of("epm");

    /**
     * Minus one as a shared constant, so callers reuse one instance.
     */
    public static final BigDecimal NEG_ONE = BigDecimal.ONE.negate();

    /**
     * Holds constants only; not to be instantiated.
     */
    private BgBaseConstant() {
    }
}
