package kd.epm.eb.common.enums;

/**
 * How a control rule sums the budget over periods (eb_bgcontrolrulemain.controltype).
 */
public enum BgControlSettingTypeEnum {

    MONTH(0, "month"),
    MONTH_ADDUP(1, "monthaddup"),
    QUARTER(2, "quarter"),
    QUARTER_ADDUP(3, "quarteraddup"),
    HALFYEAR(4, "halfyear"),
    YEAR(5, "year");

    private final int index;
    private final String number;

    BgControlSettingTypeEnum(int index, String number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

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
