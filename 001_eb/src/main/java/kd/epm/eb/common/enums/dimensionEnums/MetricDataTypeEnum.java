package kd.epm.eb.common.enums.dimensionEnums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The data type of a metric member (its "datatype" value).
 */
public enum MetricDataTypeEnum {

    CURRENCY("1", "货币"),
    NONMONETARY("2", "非货币"),
    RATE("3", "比率"),
    TEXT("4", "文本"),
    DATE("5", "日期"),
    ENUM("6", "枚举");

    private final String index;
    private final String alias;

    MetricDataTypeEnum(String index, String alias) {
        this.index = index;
        this.alias = alias;
    }

    public String getIndex() {
        return index;
    }

    public String getAlias() {
        // The alias is the fallback text; the resource key joins the index, e.g.
        // MetricDataTypeEnum_3 for RATE.
        return ResManager.loadKDString(alias, "MetricDataTypeEnum_" + index, "epm-eb-common");
    }

    public static MetricDataTypeEnum getByIndex(String index) {
        for (MetricDataTypeEnum type : values()) {
            // Calling equals on the constant's index means a null argument matches nothing, so
            // null and unknown indexes both give null.
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }

    /** The name of the data type with this index; empty for an unknown index. */
    public static String getAliasByIndex(String index) {
        MetricDataTypeEnum type = getByIndex(index);
        return type == null ? "" : type.getAlias();
    }

    /** Whether metrics of this data type hold numbers (currency, non-monetary and rate). */
    public static boolean isNumber(String index) {
        // A null index gives false.
        return CURRENCY.index.equals(index) || NONMONETARY.index.equals(index) || RATE.index.equals(index);
    }
}
