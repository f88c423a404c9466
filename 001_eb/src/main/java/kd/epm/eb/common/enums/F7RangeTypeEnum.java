package kd.epm.eb.common.enums;

/**
 * Which ranges a member F7 offers: the default list, a short list, or the caller's own.
 */
public enum F7RangeTypeEnum {

    DEFAULT("default"),
    MINI("mini"),
    CUSTOMIZE("customize");

    private final String number;

    F7RangeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The range type of the number; DEFAULT for an unknown one. */
    public static F7RangeTypeEnum numberOf(String number) {
        for (F7RangeTypeEnum value : values()) {
            // Case matters, so "Mini" is not MINI. It, null and any unknown number fall back to
            // DEFAULT.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return DEFAULT;
    }
}
