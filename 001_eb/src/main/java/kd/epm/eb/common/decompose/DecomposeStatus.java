/*
 * Maps each stored integer status of a decompose row to a localized text, either from the constant
 * or from a raw field value through getTextByValue.
 */
package kd.epm.eb.common.decompose;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分解维度（分解日志行）的状态：存于 status 字段（整数）。
 */
public enum DecomposeStatus {
    /**
     * 待分解
     */
    WAIT(0, "待分解"),
    /**
     * 已分解
     */
    DONE(1, "已分解"),
    /**
     * 明细（叶子），无需再分解
     */
    LEAF(2, "明细");

    private final Integer value;
    private final String text;

    DecomposeStatus(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public String getText() {
        return ResManager.loadKDString(text, "DecomposeStatus_" + value, "epm-eb-common");
    }

    public static String getTextByValue(int value) {
        for (DecomposeStatus status : values()) {
            // The Integer field is unboxed for this numeric comparison. An unknown value such as 5
            // matches no constant and yields an empty text.
            if (status.value == value) {
                return status.getText();
            }
        }
        return "";
    }
}
