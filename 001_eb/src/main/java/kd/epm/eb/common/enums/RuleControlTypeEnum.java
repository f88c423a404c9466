package kd.epm.eb.common.enums;

/**
 * How a control rule controls (controltype): rigidly, flexibly, or only warns; the index is the value kept.
 */
public enum RuleControlTypeEnum {

    /** 刚性控制 */
    RIGID("0", new MultiLangEnumBridge("刚性控制", "RuleControlTypeEnum_0", "epm-eb-common")),
    /** 柔性控制 */
    FLEXIBLE("1", new MultiLangEnumBridge("柔性控制", "RuleControlTypeEnum_1", "epm-eb-common")),
    /** 预警 */
    WARNING("2", new MultiLangEnumBridge("预警", "RuleControlTypeEnum_2", "epm-eb-common"));

    /**
     * The index is kept as text, so callers pass "0", "1" or "2", never a number.
     */
    private final String index;
    private final MultiLangEnumBridge name;

    RuleControlTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /** The constant of the index, or null for an unknown one. */
    public static RuleControlTypeEnum valueOfIndex(String index) {
        for (RuleControlTypeEnum e : values()) {
            // Comparing from the constant's side lets a null index match nothing and give null
            // instead of throwing.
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
