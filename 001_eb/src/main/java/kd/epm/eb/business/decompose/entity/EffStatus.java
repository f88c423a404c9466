/*
 * Three effect states with codes "1" to "3" and localized labels; lookups go either by code or by
 * constant name.
 */
package kd.epm.eb.business.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 生效状态
 */
public enum EffStatus {
    /**暂存，1*/
    SAVE("1", new MultiLangEnumBridge("暂存", "EffStatus_2", "epm-eb-business")),
    /**分解中，2*/
    START("2", new MultiLangEnumBridge("分解中", "EffStatus_1", "epm-eb-business")),
    /**分解完成，3*/
    FINISHED("3", new MultiLangEnumBridge("分解完成", "EffStatus_0", "epm-eb-business"));


    private final String number;
    private final MultiLangEnumBridge bridge;

    EffStatus(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }


    public String getNumber() {
        return number;
    }


    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Linear scan by code: getNameByNumber("2") returns START's label, while an unknown code or
     * null yields null.
     */
    public static String getNameByNumber(String number) {
        for (EffStatus effStatus : EffStatus.values()) {
            if (effStatus.number.equals(number)) {
                return effStatus.bridge.loadKDString();
            }
        }
        return null;
    }

    /**
     * Matches the constant name, not the code: contain("SAVE") is true, contain("1") is false, and
     * null gives false.
     */
    public static boolean contain(String value) {
        for (EffStatus effStatus : EffStatus.values()) {
            if (effStatus.toString().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
