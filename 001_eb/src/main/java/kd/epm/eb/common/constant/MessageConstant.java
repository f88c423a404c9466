package kd.epm.eb.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages several forms show.
 */
public class MessageConstant {

    private MessageConstant() {
    }

    /** A member search was started with nothing to search for. */
    public static String getMEMBER_NOINPUT() {
        // Looked up on each call rather than held in a constant, so the resource is read afresh
        // every time.
        return ResManager.loadKDString("请输入成员编码或名称。", "MessageConstant_0", "epm-eb-common", new Object[0]);
    }
}
