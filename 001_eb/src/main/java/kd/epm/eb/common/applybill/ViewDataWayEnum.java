/*
 * Each constant maps to a fixed string code through getNumber. Nothing here maps a code back to a
 * constant.
 */
package kd.epm.eb.common.applybill;

/**
 * 查看数据的方式：所有明细或直接下级。
 */
public enum ViewDataWayEnum {
    /** 所有明细 */
    ALLDETAIL("1"),
    /** 直接下级 */
    DIRECTCHILD("2");

    private final String number;

    ViewDataWayEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
