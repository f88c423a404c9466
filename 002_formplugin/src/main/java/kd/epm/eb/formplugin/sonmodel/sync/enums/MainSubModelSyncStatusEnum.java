package kd.epm.eb.formplugin.sonmodel.sync.enums;

import kd.epm.eb.formplugin.sonmodel.sync.constant.BgmdMainSubModelSyncConstant;

/**
 * Sync status of a sub model (epm_model.syncstatus) after a structure sync from its main model;
 * the codes follow BgmdMainSubModelSyncConstant (0 success, 1 failed, 2 not synced), and a sync
 * in which some objects failed is marked partly successful.
 */
public enum MainSubModelSyncStatusEnum {
    SYNC_SUCCESS(BgmdMainSubModelSyncConstant.SYNC_SUCCESS, "同步成功"),
    SYNC_FAILED(BgmdMainSubModelSyncConstant.SYNC_FAILED, "同步失败"),
    SYNC_NOT(BgmdMainSubModelSyncConstant.SYNC_NOT, "未同步"),
    /**
     * The code "3" is written here as a literal rather than taken from the constant class. It must
     * stay different from the three constant codes.
     */
    SYNC_SUCCESS_PART("3", "部分同步成功"),
    ;

    private final String code;
    private final String desc;

    /**
     * desc is a fixed label; it is not loaded as a resource.
     */
    MainSubModelSyncStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
