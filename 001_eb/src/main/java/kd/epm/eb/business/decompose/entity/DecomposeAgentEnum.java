/*
 * Agent options for a decomposition step, each with a string code from "1" to "4" and a
 * multilingual display label.
 */
package kd.epm.eb.business.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 分解代理类型
 */
public enum DecomposeAgentEnum {
    /**
     * Code "1" is the agent DecDimensionUtil gives each new decomposition dimension.
     */
    INPUT("1", new MultiLangEnumBridge("录入值", "DecomposeAgentEnum_1", "epm-eb-business")),
    RATIO("2", new MultiLangEnumBridge("录入比例", "DecomposeAgentEnum_2", "epm-eb-business")),
    LAST_PERIOD("3", new MultiLangEnumBridge("上年同期实际", "DecomposeAgentEnum_3", "epm-eb-business")),
    AVG("4", new MultiLangEnumBridge("平均分解", "DecomposeAgentEnum_4", "epm-eb-business"));

    private String value;

    private MultiLangEnumBridge bridge;

    DecomposeAgentEnum(String value1, MultiLangEnumBridge bridge) {
        value = value1;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the label through the bridge on every call instead of storing it.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
