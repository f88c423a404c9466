package kd.epm.eb.common.enums;

/**
 * What a dimension view is used for (usage): preparing budgets or analysis.
 */
public enum ViewUsageEnum {

    /** 编制 */
    BUDGET("0"),
    /** 分析 */
    ANALYSIS("1");

    /**
     * Budget preparing is "0" and analysis "1", kept as text in usage.
     */
    private final String index;

    ViewUsageEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
