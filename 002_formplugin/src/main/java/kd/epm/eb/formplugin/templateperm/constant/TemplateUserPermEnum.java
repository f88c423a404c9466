/*
 * Encodes whether a template grant exists, with code "1" for having permission and "0" for none.
 * Each constant keeps a text bridge built by a private static factory, and getDesc resolves that
 * text through loadKDString on each call rather than storing a string.
 */
package kd.epm.eb.formplugin.templateperm.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description: 模板授权有无权限枚举
 */
public enum TemplateUserPermEnum {

    HASPERMISSION(getHasPermission(), "1"),
    NOPERMISSION(getNoPermission(), "0");


    private MultiLangEnumBridge desc;

    private String code;

    TemplateUserPermEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    private static MultiLangEnumBridge getHasPermission() {
        return new MultiLangEnumBridge("有权限", "TemplateUserPermEnum_0", "epm-eb-business");
    }

    private static MultiLangEnumBridge getNoPermission() {
        return new MultiLangEnumBridge("无权限", "TemplateUserPermEnum_1", "epm-eb-business");
    }
}
