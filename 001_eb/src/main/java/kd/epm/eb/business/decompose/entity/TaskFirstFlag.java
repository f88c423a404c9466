/*
 * Single-constant flag marking an initial task with code "1" and a localized label, plus lookups
 * by code and by name in the same pattern as EffStatus.
 */
package kd.epm.eb.business.decompose.entity;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 初始任务标志
 */
public enum TaskFirstFlag {

    /**
     * 初始任务
     */
    FIRST_FLAG("1", new MultiLangEnumBridge("初始任务", "TaskFirstFlag_0", "epm-eb-business"));


    private final String number;

    private final MultiLangEnumBridge bridge;

    TaskFirstFlag(String number, MultiLangEnumBridge bridge) {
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
     * Returns FIRST_FLAG's label only for "1"; any other code, null included, returns null.
     */
    public static String getNameByNumber(String number) {
        for (TaskFirstFlag effStatus : TaskFirstFlag.values()) {
            if (effStatus.number.equals(number)) {
                return effStatus.bridge.loadKDString();
            }
        }
        return null;
    }


    /**
     * Compares with the constant name, so only "FIRST_FLAG" returns true.
     */
    public static boolean contain(String value) {
        for (TaskFirstFlag effStatus : TaskFirstFlag.values()) {
            if (effStatus.toString().equals(value)) {
                return true;
            }
        }
        return false;
    }

}
