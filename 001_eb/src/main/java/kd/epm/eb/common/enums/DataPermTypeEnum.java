/*
 * Maps the read and write data permissions to their numbers and loads each name in the user's
 * language.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The data permissions a user can hold on dimension members.
 */
public enum DataPermTypeEnum {

    READ(1, "读"),
    WRITE(2, "写");

    private final int permNum;
    private final String permName;

    DataPermTypeEnum(int permNum, String permName) {
        this.permNum = permNum;
        this.permName = permName;
    }

    public int getPermNum() {
        return permNum;
    }

    public String getPermName() {
        // The resource id is built from the number, so READ is looked up as DataPermTypeEnum_1 and
        // WRITE as DataPermTypeEnum_2.
        return ResManager.loadKDString(permName, "DataPermTypeEnum_" + permNum, "epm-eb-common");
    }

    public static DataPermTypeEnum getPermTypeEnumByPermNum(int permNum) {
        for (DataPermTypeEnum type : values()) {
            if (type.permNum == permNum) {
                return type;
            }
        }
        return null;
    }
}
