package kd.epm.eb.common.constant;

/**
 * Switches of budget control.
 */
public class BgControlConstant {

    /**
     * Whether a passing control check must have made control records (occupation or execution);
     * switched on by the system property eb.control.checkrecord=true.
     */
    public static boolean isCheckRecord = Boolean.getBoolean("eb.control.checkrecord");

    /**
     * Not instantiable. The switch is read once, when the class loads.
     */
    private BgControlConstant() {
    }
}
