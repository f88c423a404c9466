/*
 * Defines the two display modes, by template and by user, each pairing a text bridge with the
 * string code "1" or "2". getDesc resolves the text through loadKDString on every call, while
 * getCode returns the fixed code.
 */
package kd.epm.eb.formplugin.templateperm.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description: 展示方式
 */
public enum ShowWayEnum {

    TEMPLATE_SHOW(getTemplateShowDesc(), "1"),
    USER_SHOW(getUserShowDesc(), "2");


    private MultiLangEnumBridge desc;

    private String code;

    ShowWayEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    private static MultiLangEnumBridge getTemplateShowDesc() {
        return new MultiLangEnumBridge("按模板展示", "ShowWayEnum_0", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getUserShowDesc() {
        return new MultiLangEnumBridge("按用户展示", "ShowWayEnum_1", "epm-eb-formplugin");
    }
}
