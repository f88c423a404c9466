package kd.epm.eb.common.enums;

/**
 * The data type of a metric's values; the original index is the metric member's "datatype" value
 * (as MetricDataTypeEnum keeps it).
 */
public enum DataTypeEnum {

    /** 货币 */
    CURRENCY("1"),
    /** 非货币 */
    UNCURRENCY("2"),
    /** 比率 */
    RATE("3"),
    /** 文本 */
    TXT("4"),
    /** 日期 */
    DATETP("5"),
    /** 枚举 */
    ENUMTP("6");

    /**
     * Text codes "1" to "6". A numeric datatype must be passed as text to match.
     */
    private final String oIndex;

    DataTypeEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }

    /** The type of the metric datatype value, or null for an unknown one. */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        for (DataTypeEnum type : values()) {
            // The constant's index is on the left, so a null or unknown index gives null. Check
            // the result before use.
            if (type.oIndex.equals(index)) {
                return type;
            }
        }
        return null;
    }
}
