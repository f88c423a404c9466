/*
 * Defines the two subject kinds, plain user and user group, each pairing a localized display label
 * with a fixed code string.
 */
package kd.epm.eb.business.bizrule;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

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
        // The label is resolved through loadKDString on every call rather than being stored as a
        // fixed string when the enum loads.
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
