package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * Constants of budget values and their display.
 */
public class BgConstant {

    /**
     * The text form of true, for flags that are kept as strings.
     */
    public static final String TRUE_STR = "true";

    /** Colours to tell states apart on report lists and panels, in order of use. */
    public static final String[] COLOR = {"#5582F3", "#1BA854", "#FF991C", "#FB2323", "#999999", "#40A9FF", "#9254DE", "#FADB14"};

    /** The largest value a budget cell takes (the cube's decimal(23,10) without scale: 13 integer digits). */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");
    /**
     * The mirror of MAX_VALUE, -9999999999999.9999999999, so the allowed range is symmetric around
     * zero.
     */
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();

    private BgConstant() {
    }
}
