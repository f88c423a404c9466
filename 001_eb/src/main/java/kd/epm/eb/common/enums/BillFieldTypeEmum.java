package kd.epm.eb.common.enums;

/**
 * The kinds of bill fields registered for budget control (the "type" of a registered field).
 */
public enum BillFieldTypeEmum {

    ORG("1"),
    ACCOUNT("2"),
    CURRENCY("3"),
    PERIOD("4"),
    ASSIST("5"),
    CONTROLVALUE("6"),
    TAKEOPERATION("7"),
    RUNOPERATION("8"),
    RETURNOPERATION("9"),
    CLEAROPERATION("10"),
    WRITEOFFFIELD("11"),
    WARNING("12");

    /**
     * Text codes "1" to "12". Compare them as strings; as text, "10" sorts before "2".
     */
    private final String number;

    BillFieldTypeEmum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
