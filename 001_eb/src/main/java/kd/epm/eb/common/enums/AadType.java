package kd.epm.eb.common.enums;

/**
 * The kinds of adjust-and-decompose records: an adjustment or a decomposition.
 */
public enum AadType {

    /**
     * The stored code is the text 1 or 2, not the enum name.
     */
    ADJUST("1"),
    DECOMPOSE("2");

    private final String number;

    AadType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
