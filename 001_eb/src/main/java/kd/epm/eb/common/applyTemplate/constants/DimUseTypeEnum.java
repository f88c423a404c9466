/*
 * Names the two uses of a dimension in an apply template, each with a stored value and a panel
 * key, and finds the use for a stored value.
 */
package kd.epm.eb.common.applyTemplate.constants;

/**
 * 维度在申请模板中的用途：业务计划或统计；面板标识。
 */
public enum DimUseTypeEnum {
    /** 业务计划 */
    BUSINESS_PLAN("1", "businessplan"),
    /** 统计 */
    STATISTICS("2", "statistics");

    private final String value;
    private final String panelKey;

    DimUseTypeEnum(String value, String panelKey) {
        this.value = value;
        this.panelKey = panelKey;
    }

    public String getValue() {
        return value;
    }

    public String getPanelKey() {
        return panelKey;
    }

    public static DimUseTypeEnum getUseTypByValue(String key) {
        for (DimUseTypeEnum value : values()) {
            // Returns null for an unknown or null value, so callers must handle that case; "1"
            // gives BUSINESS_PLAN.
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
