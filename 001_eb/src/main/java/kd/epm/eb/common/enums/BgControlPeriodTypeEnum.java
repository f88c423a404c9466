package kd.epm.eb.common.enums;

/**
 * The period a budget control setting adds up (periodclassify): month, quarter, half year or year;
 * the index is the value kept.
 */
public enum BgControlPeriodTypeEnum {

    MONTH(0),
    QUARTER(1),
    HALFYEAR(2),
    YEAR(3);

    /**
     * The stored index starts at 0 for MONTH, unlike PresetPeriodEnum, where the month is 1.
     */
    private final int index;

    BgControlPeriodTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The period type kept as the index, or null for an unknown index. */
    public static BgControlPeriodTypeEnum valueOf(int index) {
        for (BgControlPeriodTypeEnum type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return null;
    }
}
