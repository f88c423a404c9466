package kd.epm.eb.common.applybill;

/**
 * 申请单分录行的数据类型：新增/编辑的明细行或非明细（汇总）行。
 */
public enum EntityRowDataType {
    /** 新增明细 */
    NEW_DETAIL("1"),
    /** 新增非明细 */
    NEW_NOTDETAIL("2"),
    /** 编辑明细 */
    EDIT_DETAIL("3"),
    /** 编辑非明细 */
    EDIT_NOTDETAIL("4");

    /**
     * The stored code ("1" to "4") for each row type.
     */
    private final String number;

    EntityRowDataType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Whether the stored type is a detail row, new or edited.
     */
    public static boolean isDetailData(String number) {
        // Both the edited and the new detail codes count. A null or unknown code gives false.
        return NEW_DETAIL.number.equals(number) || EDIT_DETAIL.number.equals(number);
    }
}
