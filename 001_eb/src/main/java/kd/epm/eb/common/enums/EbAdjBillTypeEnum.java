package kd.epm.eb.common.enums;

/**
 * The kinds of budget adjust bills (formtype).
 */
public enum EbAdjBillTypeEnum {

    /** 调整单 */
    adjust("eb_adjustbill"),
    /** 调整分解单 */
    adjustdecompose("eb_adjustdecompose");

    /**
     * The form number of the bill, which is also the value kept in formtype.
     */
    private final String number;

    EbAdjBillTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
