/*
 * Each applicable object carries a stored index string, and getEnumByIndex maps a stored index
 * back to its constant.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组的适用对象（同比、环比、增长率等），按存储的序号取。
 */
public enum ApplicableObjectEnum {
    /** 同比 */
    YearOnYear("1"),
    /** 环比 */
    Ring("2"),
    /** 同比增长率 */
    YoyGrowth("3"),
    /** 环比增长率 */
    RingGrowth("4"),
    /** 预算执行增长率 */
    BudgetExeGrowth("5");

    private final String index;

    ApplicableObjectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static ApplicableObjectEnum getEnumByIndex(String index) {
        for (ApplicableObjectEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        // An unknown or null index gives null, so callers must check the result.
        return null;
    }
}
