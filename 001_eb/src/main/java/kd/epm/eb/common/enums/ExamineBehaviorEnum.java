package kd.epm.eb.common.enums;

/**
 * What a failed examine does (eb_examine.checkinfluence): forbid the submit, only hint, or ask for
 * a postil (annotation) before going on.
 */
public enum ExamineBehaviorEnum {

    /** 禁止 */
    FORBID("1"),
    /** 提示 */
    HINT("2"),
    /** 批注 */
    POSTIL("3");

    /**
     * Text "1" to "3", as kept in checkinfluence.
     */
    private final String value;

    ExamineBehaviorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The behavior kept as the value, or null for an unknown value. */
    public static ExamineBehaviorEnum getEnumsByValue(String value) {
        // The constant's value is on the left, so a null or unknown value returns null, not
        // FORBID.
        for (ExamineBehaviorEnum behavior : values()) {
            if (behavior.value.equals(value)) {
                return behavior;
            }
        }
        return null;
    }
}
