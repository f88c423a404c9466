/*
 * Distinguishes a single user from a user group, keeping the codes "bos_user" and "bos_usergroup"
 * beside a text bridge. getCode returns the code unchanged, and getDesc resolves the text through
 * loadKDString each time it is called.
 */
package kd.epm.eb.formplugin.templateperm.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description: 用户类型枚举
 */
public enum UserTypeEnum {

    USER(getUserDesc(), "bos_user"),
    USERGROUP(getUserGroupDesc(), "bos_usergroup");


    private MultiLangEnumBridge desc;

    private String code;

    UserTypeEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    private static MultiLangEnumBridge getUserDesc() {
        return new MultiLangEnumBridge("用户", "UserTypeEnum_0", "epm-eb-business");
    }

    private static MultiLangEnumBridge getUserGroupDesc() {
        return new MultiLangEnumBridge("用户组", "UserTypeEnum_1", "epm-eb-business");
    }
}
