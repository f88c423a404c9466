package kd.epm.eb.common.enums;

/**
 * How a control rule sums the budget over periods (eb_bgcontrolrulemain.controltype).
 */
public enum BgControlSettingTypeEnum {

    MONTH(0, "MONTH"),
    MONTH_ADDUP(1, "MONTH_ADDUP"),
    QUARTER(2, "QUARTER"),
    QUARTER_ADDUP(3, "QUARTER_ADDUP"),
    HALFYEAR(4, "HALFYEAR"),
    YEAR(5, "YEAR");

    /**
     * The stored controltype, 0 for MONTH up to 5 for YEAR.
     */
    private final int index;
    /**
     * Equal to the constant's name, so valueOf(getNumber()) returns the same constant. Keep the
     * two in step when renaming.
     */
    private final String number;

    BgControlSettingTypeEnum(int index, String number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

    /** The constant's name: the balance queries look a type up by it (valueOf). */
    public String getNumber() {
        return number;
    }

    /** The setting type of the stored index, or null. */
    public static BgControlSettingTypeEnum valueOf(int index) {
        for (BgControlSettingTypeEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }
}
