package kd.epm.eb.common.enums;

/**
 * The kinds of nodes of the bill tree (eb_structofbill.billtype): an application (group) or a bill.
 */
public enum BgBillTreeTypeEnum {

    /** 应用 */
    APPLICATION("1"),
    /** 单据 */
    BILL("2");

    /**
     * The billtype kept on a tree node: "1" for an application group, "2" for a bill.
     */
    private final String number;

    BgBillTreeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
