package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

/**
 * The data locks of a model's business model, read once and kept.
 */
public interface IBgmdDataLockCache {

    /**
     * Whether the data of this member combination (dimension number to member number) is locked.
     */
    boolean isDataLock(Map<String, String> dimenData);
}
