package kd.epm.eb.common.enums;

/**
 * What an attachment of a report hangs on (type): a cell, or the whole report (template).
 */
public enum AttachementTypeEnum {

    /** 单元格 */
    CELL("1"),
    /** 报表 */
    TEMPLATE("2");

    /**
     * The type code kept with an attachment: "1" for a cell, "2" for the whole report.
     */
    private final String value;

    AttachementTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
