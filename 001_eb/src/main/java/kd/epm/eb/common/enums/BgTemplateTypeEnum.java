package kd.epm.eb.common.enums;

/**
 * The kinds of report templates (eb_templateentity.templatetype).
 */
public enum BgTemplateTypeEnum {

    /** Dynamic template: rows and columns are built from dimension members. */
    DYNAMIC("1"),
    /** Fixed template of the budgeting application: cells laid out by hand in areas. */
    EBFIX("4"),
    /** Floating template of the consolidation reports. */
    BCMFLOAT("6");

    /**
     * The templatetype value. The numbers are not consecutive, so never derive one from ordinal().
     */
    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
