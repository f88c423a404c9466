/*
 * Defines the three page-entry sources, each pairing a multi-language description with a code
 * string from "0" to "2"; getDesc resolves the description text on every call.
 */
package kd.epm.eb.formplugin.reportscheme.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum EnterPageFromEnum {

    /**
     * Entry through the normal page, with code "0".
     */
    NORMAL(getNormalDesc(), "0"),

    /**
     * 没有消息推送时
     */
    APPROVE(getApproveDesc(), "1"),

    /**
     * 有消息推送时
     */
    MSGAPPROVE(getMsgApproveDesc(), "2"),

    ;

    private MultiLangEnumBridge desc;
    private String code;

    EnterPageFromEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    /**
     * Loads the text through the bridge each time, so the result follows the current language
     * instead of being fixed when the enum is created.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * 正常入口
     * @return
     */
    private static MultiLangEnumBridge getNormalDesc() {
        return new MultiLangEnumBridge("正常入口","EnterPageFromEnum_0","epm-eb-formplugin");
    }

    /**
     * 审批任务入口
     * @return
     */
    private static MultiLangEnumBridge getApproveDesc() {
        return new MultiLangEnumBridge("审批任务入口","EnterPageFromEnum_1","epm-eb-formplugin");
    }

    /**
     * 消息中心审批任务入口
     * @return
     */
    private static MultiLangEnumBridge getMsgApproveDesc() {
        return new MultiLangEnumBridge("消息中心审批任务入口","EnterPageFromEnum_2","epm-eb-formplugin");
    }
}
