/*
 * Lists the kinds of main-to-sub model sync change, each pairing a text code with a number string
 * and a description, all set once in the constructor and read through getters; the numbers run 0
 * to 3, then 5.
 */
package kd.epm.eb.formplugin.sonmodel.sync.enums;

public enum MainSubModelSyncTypeEnum {
    SYNC_ADD("add","0",""),
    SYNC_DELETE("delete","1",""),
    SYNC_MODIFY("modify","2",""),
    SYNC_MODIFY_ADD("addModify","3",""),
    SYNC_EMPTY("EMPTY","",""),
    SYNC_FSYNCMAINNUMBER("FSYNCMAINNUMBER","5",""),
    ;

    private final String code;
    private final String number;
    private final String desc;

    MainSubModelSyncTypeEnum(String code, String number, String desc) {
        this.code = code;
        this.number = number;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return desc;
    }
}
