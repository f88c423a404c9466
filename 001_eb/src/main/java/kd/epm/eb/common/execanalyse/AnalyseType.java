/*
 * Lists the three kinds of execution analysis report. Each has a one-letter code, which is what
 * gets stored, and a Chinese description that is localized when read.
 */
package kd.epm.eb.common.execanalyse;


import kd.bos.dataentity.resource.ResManager;

/**
 * 执行分析报表的类型：取值与描述。
 */
public enum AnalyseType {
    /** 全部 */
    ALL("A", "全部"),
    /** 执行分析 */
    EXECUTE("E", "执行分析"),
    /** 差异分析 */
    MULTI_DIM("M", "差异分析");

    private final String value;
    private final String desc;

    AnalyseType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        // Looks up the text in the epm-eb-common resources under the key AnalyseType_ plus the
        // code (for example AnalyseType_E), passing the Chinese text as the default.
        return ResManager.loadKDString(desc, "AnalyseType_" + value, "epm-eb-common");
    }

    /**
     * The code must match exactly and is case-sensitive, so an unknown or null key returns null.
     */
    public static AnalyseType getEnumByValue(String key) {
        for (AnalyseType value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
