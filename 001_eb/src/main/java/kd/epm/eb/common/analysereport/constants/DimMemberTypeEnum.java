/*
 * Each value-source kind holds a stored index string; getDimMemberTypeEnumByIndex finds the
 * constant by comparing indexes in declaration order.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组里某维的取值方式：成员、参数变量或函数。
 */
public enum DimMemberTypeEnum {
    /** 成员 */
    MEMBER("1"),
    /** 参数 */
    PARAM("2"),
    /** 函数 */
    FUNCTION("3");

    private final String index;

    DimMemberTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static DimMemberTypeEnum getDimMemberTypeEnumByIndex(String index) {
        for (DimMemberTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        // Returns null when no index matches, a null argument included.
        return null;
    }
}
