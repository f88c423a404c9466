/*
 * Format types hold a stored index, and getDataFormatTypeEnumByIndex finds a constant by a linear
 * scan, e.g. "2" gives RATE.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组结果的显示格式：数值或比率（百分比）。
 */
public enum DataFormatTypeEnum {
    /** 数值 */
    NUMBER("1"),
    /** 比率 */
    RATE("2");

    private final String index;

    DataFormatTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static DataFormatTypeEnum getDataFormatTypeEnumByIndex(String index) {
        for (DataFormatTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        // Unknown or null indexes return null.
        return null;
    }
}
