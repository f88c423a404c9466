package kd.epm.eb.common.enums;

/**
 * The fields of the fact tables (cube cells) that are not dimensions.
 */
public enum FacTabFieldDefEnum {

    /** The amount of a cell, the cube's measure. */
    FIELD_MONEY("FMONEY");

    /**
     * The fact-table column name, written in upper case.
     */
    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
