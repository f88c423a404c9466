/*
 * Enumerates the states of a single upgrade task, each stored as an integer code from 1 to 7.
 */
package kd.epm.eb.business.ebupgrades.constants;

public enum TaskStatus {
    /**
     * 未处理
     */
    NULL(1),
    /**
     * 已回滚
     */
    ROLLED(2),
    /**
     * 已处理
     */
    SUCCEED(3),
    /**
     * 失败
     */
    FAILED(4),
    /**
     * 回滚失败
     */
    ROLLFAILED(5),
    /**
     * 升级中
     */
    UPING(6),
    /**
     * 回滚中
     */
    ROLLING(7);

    private int val;

    TaskStatus(int val){
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public static TaskStatus getStatusByVal(int val) {
        for (TaskStatus status : TaskStatus.values()) {
            if (status.getVal() == val) {
                return status;
            }
        }
        // An unrecognised code, such as 0 or 8, falls back to NULL (the unprocessed state) instead
        // of returning null.
        return NULL;
    }
}
