/*
 * Enumerates upgrade states with the integer codes 1 to 4.
 */
package kd.epm.eb.business.ebupgrades.constants;

public enum UpgradeStatus {
    /**
     * 升级中
     */
    ING(1),
    /**
     * 升级失败
     */
    FAILED(2),
    /**
     * 已回滚
     */
    RollED(3),
    /**
     * 升级成功
     */
    SUCCEED(4);

    private int val;

    UpgradeStatus(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public static UpgradeStatus getStatusByVal(int val) {
        for (UpgradeStatus status : UpgradeStatus.values()) {
            if (status.getVal() == val) {
                return status;
            }
        }
        // An unknown code maps to ING, the in-progress state, so a bad value reads as still
        // upgrading instead of raising an error.
        return UpgradeStatus.ING;
    }
}
