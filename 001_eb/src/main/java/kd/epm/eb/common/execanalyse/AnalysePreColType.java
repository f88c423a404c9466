/*
 * Maps each preset analysis column to its lowercase code; getColByNumber finds the constant for a
 * code.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 执行分析的预置列：编码。
 */
public enum AnalysePreColType {
    /** 预算数 */
    BUDGET("budget"),
    /** 实际数 */
    ACTUAL("actual"),
    /** 期初实际数 */
    INIT_ACTUAL("init_actual"),
    /** 占用数 */
    OCCUPY("occupy"),
    /** 执行数 */
    EXECUTE("execute"),
    /** 预算占用数 */
    BUD_OCCUPY("bud_occupy"),
    /** 余额 */
    BALANCE("balance"),
    /** 执行率 */
    BUD_ACT_RATE("bud_act_rate");

    private final String number;

    AnalysePreColType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static AnalysePreColType getColByNumber(String key) {
        for (AnalysePreColType value : values()) {
            // Searches all eight constants in order. An unknown code or a null key returns null,
            // because equals on a non-null code is false for null.
            if (value.number.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
