package kd.epm.eb.common.enums;

/**
 * The preset period kinds of a budget period dimension (sysperiod): month, quarter, half year.
 */
public enum PresetPeriodEnum {

    /** 月 */
    MONTH(1),
    /** 季 */
    QUARTER(2),
    /** 半年 */
    HALFYEAR(3);

    /**
     * The sysperiod value starts at 1, while BgControlPeriodTypeEnum counts the month from 0.
     */
    private final int index;

    PresetPeriodEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
