package kd.epm.eb.common.orm;

/**
 * The status of a business rule as table t_eb_bizruleset stores it in fstatus: "1" enabled
 * (released), "0" not enabled (being edited).
 */
public enum EbBizrulesetStatusEnum {

    ENABLE("1"),
    NOT_ENABLE("0");

    private final String dbStatusString;

    EbBizrulesetStatusEnum(String dbStatusString) {
        this.dbStatusString = dbStatusString;
    }

    public String getDbStatusString() {
        return dbStatusString;
    }

    @Override
    public String toString() {
        // Prints "1" or "0", not the constant name. Concatenation therefore writes the stored
        // value, while valueOf still needs "ENABLE" or "NOT_ENABLE".
        return dbStatusString;
    }
}
