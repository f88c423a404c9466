/*
 * Names the preset currency members by number; getNumber gives EC for the single constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 币别维度的预置成员。
 */
public enum CurrencyEnum {

    /** 本位币：取实体的默认币别 */
    EC("EC");

    private final String number;

    CurrencyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
