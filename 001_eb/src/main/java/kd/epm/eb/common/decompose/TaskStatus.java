package kd.epm.eb.common.decompose;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分解任务状态：存于任务的 status 字段（整数），界面上显示其文本。
 */
public enum TaskStatus {
    /**
     * 待分解
     */
    WAIT(0, "待分解"),
    /**
     * 分解中
     */
    START(1, "分解中"),
    /**
     * 已分解
     */
    DONE(2, "已分解"),
    /**
     * 已取消
     */
    CANCEL(3, "已取消");

    private final Integer value;
    private final String text;

    TaskStatus(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        // The resource key is built from the stored value, e.g. "TaskStatus_3".
        return ResManager.loadKDString(text, "TaskStatus_" + value, "epm-eb-common");
    }

    /**
     * The text of the status stored as the given value, or an empty text for an unknown value.
     */
    public static String getTextByValue(int value) {
        for (TaskStatus status : values()) {
            // The Integer is unboxed, so values are compared as numbers.
            if (status.value == value) {
                return status.getText();
            }
        }
        // An unknown value gives an empty text, not null.
        return "";
    }
}
