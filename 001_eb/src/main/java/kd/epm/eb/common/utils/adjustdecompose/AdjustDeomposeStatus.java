package kd.epm.eb.common.utils.adjustdecompose;

/**
 * The state of an adjust-and-decompose log row (eb_decomposeadjustsub.status): saved and waiting
 * for a decompose scheme, taken into a decompose task, or finished.
 */
public enum AdjustDeomposeStatus {

    /** 已保存，待分解 */
    SAVE("0"),
    /** 分解中 */
    START("1"),
    /** 已完成 */
    FINISHED("2");

    private final String number;

    AdjustDeomposeStatus(String number) {
        this.number = number;
    }

    /**
     * The code stored in the status field: "0", "1" or "2" as text, not the ordinal.
     */
    public String getNumber() {
        return number;
    }
}
