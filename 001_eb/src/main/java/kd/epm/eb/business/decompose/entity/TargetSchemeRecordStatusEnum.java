/*
 * States of an issued value keyed by letter codes, "A" for SAVE and "B" for ISSUED, each with a
 * localized label.
 */
package kd.epm.eb.business.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 下达值的状态
 */
public enum TargetSchemeRecordStatusEnum {

    /**
     * 暂存
     */
    SAVE("A", new MultiLangEnumBridge("暂存", "TargetSchemeRecordStatusEnum_1", "epm-eb-business")),
    /**
     * 下达
     */
    ISSUED("B", new MultiLangEnumBridge("下达", "TargetSchemeRecordStatusEnum_2", "epm-eb-business"));

    private String value;

    private MultiLangEnumBridge bridge;

    TargetSchemeRecordStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }


    /**
     * Loads the label through the bridge each time instead of storing it.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
