/*
 * Execution statuses, each pairing a localized display name with a string index from "1" to "7".
 * The index is the value stored in a record's executestatus field (the scheduled task writes
 * TASKRUNNING's index), and getEnumByIndex maps a stored value back to a constant.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExecuteStatusEnum {
    RUNNING(getRunning(), "1"),
    SUCCESS(getSuccess(), "2"),
    WAITING(getWaiting(), "3"),
    CANCEL(getCancel(), "4"),
    FAILED(getFailed(), "5"),
    PARTFAILED(getPartfailed(), "6"),
    TASKRUNNING(getTaskRunning(), "7");


    /**
     * Built once per constant when the enum is initialized; the text is resolved only when getName
     * is called.
     */
    private MultiLangEnumBridge name;
    private String index;

    /**
     * The resource key suffixes run from 0 to 6 while the indexes run from 1 to 7, so neither
     * value can be derived from the other.
     */
    private static MultiLangEnumBridge getPartfailed() {
        return new MultiLangEnumBridge("部分失败", "ExecuteStatusEnum_5", "epm-eb-formplugin");
    }

    /**
     * This has its own resource key, separate from getPartfailed.
     */
    private static MultiLangEnumBridge getTaskRunning() {
        return new MultiLangEnumBridge("定时任务执行中", "ExecuteStatusEnum_6", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getFailed() {
        return new MultiLangEnumBridge("失败", "ExecuteStatusEnum_4", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCancel() {
        return new MultiLangEnumBridge("已取消", "ExecuteStatusEnum_3", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getWaiting() {
        return new MultiLangEnumBridge("等待中", "ExecuteStatusEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getSuccess() {
        return new MultiLangEnumBridge("成功", "ExecuteStatusEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRunning() {
        return new MultiLangEnumBridge("执行中", "ExecuteStatusEnum_0", "epm-eb-formplugin");
    }

    ExecuteStatusEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Resolves the localized text on every call, so the result follows the language of the current
     * request.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Linear search over all seven constants. It returns null for an unknown index, and also for a
     * null index, because String.equals(null) is false.
     */
    public static ExecuteStatusEnum getEnumByIndex(String index) {
        for (ExecuteStatusEnum value : ExecuteStatusEnum.values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return null;
    }
}
