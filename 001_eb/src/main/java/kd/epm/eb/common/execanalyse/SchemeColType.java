/*
 * Maps the two scheme column types to the string codes stored for them.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 分析方案的列类型：预置列或公式列（存于 coltype）。
 */
public enum SchemeColType {
    /** 预置 */
    PRESET("1"),
    /** 公式 */
    FORMULA("2");

    private final String value;

    SchemeColType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the code as an exact string: "2" gives FORMULA, while null, " 2" or any unknown code
     * gives null.
     */
    public static SchemeColType getTypeByValue(String key) {
        for (SchemeColType value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
