package kd.epm.eb.common.enums;

/**
 * The columns of the control process settings and the kind of registered bill field each one names.
 */
public enum ControlProcessParaEnum {

    TAKEOPERATION("takeoperation", BillFieldTypeEmum.TAKEOPERATION),
    RUNOPERATION("runoperation", BillFieldTypeEmum.RUNOPERATION),
    RETURNOPERATION("returnoperation", BillFieldTypeEmum.RETURNOPERATION),
    /**
     * TAKEVALUE and RUNVALUE both map to CONTROLVALUE, so a field type does not lead back to a
     * single column.
     */
    TAKEVALUE("takevalue", BillFieldTypeEmum.CONTROLVALUE),
    RUNVALUE("runvalue", BillFieldTypeEmum.CONTROLVALUE),
    CLEAROPERATION("clearoperation", BillFieldTypeEmum.CLEAROPERATION),
    WRITEOFFSFIELD("writeoffsfield", BillFieldTypeEmum.WRITEOFFFIELD);

    private final String column;
    private final BillFieldTypeEmum fieldType;

    ControlProcessParaEnum(String column, BillFieldTypeEmum fieldType) {
        this.column = column;
        this.fieldType = fieldType;
    }

    public String getColumn() {
        return column;
    }

    /** The kind of bill field of the column, or null for another column. */
    public static BillFieldTypeEmum getFieldtype(String column) {
        for (ControlProcessParaEnum para : values()) {
            // Case matters and the constant's column is on the left, so a null or differently
            // cased column yields null.
            if (para.column.equals(column)) {
                return para.fieldType;
            }
        }
        return null;
    }
}
