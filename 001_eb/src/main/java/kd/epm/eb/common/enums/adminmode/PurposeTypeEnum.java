package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * What an administration mode plan is for (purpose); an operation (maintenance) plan puts the model
 * in the administration mode.
 */
public enum PurposeTypeEnum {

    /** 运维 */
    OPERATION("1", new MultiLangEnumBridge("运维", "PurposeTypeEnum_0", "epm-eb-common")),
    /** 通知 */
    NOTICE("2", new MultiLangEnumBridge("通知", "PurposeTypeEnum_1", "epm-eb-common"));

    /**
     * Values start at "1" while the resource ids end in "_0" and "_1", so a purpose's value cannot
     * be derived from its resource id.
     */
    private final String value;
    private final MultiLangEnumBridge bridge;

    PurposeTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /** The description shown for the purpose. */
    public MultiLangEnumBridge getDesc() {
        // Gives the same bridge as getBridge.
        return bridge;
    }

    /**
     * The purpose of the kept value, or null for any other value, null included.
     */
    public static PurposeTypeEnum getEnumByValue(String value) {
        for (PurposeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
