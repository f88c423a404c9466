package kd.epm.eb.common.enums;

/**
 * The period a control rule adds its amounts up by (periodclassify); the index is the value kept.
 */
public enum RulePeriodClassifyEnum {

    /** 按月 */
    MONTH("0", new MultiLangEnumBridge("按月", "RulePeriodClassifyEnum_0", "epm-eb-common")),
    /** 按季 */
    QUARTER("1", new MultiLangEnumBridge("按季", "RulePeriodClassifyEnum_1", "epm-eb-common")),
    /** 按半年 */
    HALFYEAR("2", new MultiLangEnumBridge("按半年", "RulePeriodClassifyEnum_2", "epm-eb-common")),
    /** 按年 */
    YEAR("3", new MultiLangEnumBridge("按年", "RulePeriodClassifyEnum_3", "epm-eb-common"));

    /**
     * Indexes run from "0" for a month to "3" for a year, shortest period first; the kept value is
     * text.
     */
    private final String index;
    private final MultiLangEnumBridge name;

    RulePeriodClassifyEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /** The constant of the index, or null for an unknown one. */
    public static RulePeriodClassifyEnum valueOfIndex(String index) {
        for (RulePeriodClassifyEnum e : values()) {
            // A null or unknown index matches nothing and gives null, so callers must check before
            // using the result.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    public String getName() {
        // The name is looked up through the bridge on each call rather than held as fixed text.
        return name.loadKDString();
    }
}
