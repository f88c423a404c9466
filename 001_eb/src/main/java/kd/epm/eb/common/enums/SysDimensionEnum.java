package kd.epm.eb.common.enums;

/**
 * The preset dimensions every model has; the number is the dimension's number in epm_dimension.
 */
public enum SysDimensionEnum {

    Entity("Entity"),
    Account("Account"),
    Period("Period"),
    BudgetPeriod("BudgetPeriod"),
    Year("Year"),
    Version("Version"),
    DataType("DataType"),
    Currency("Currency"),
    ChangeType("ChangeType"),
    AuditTrail("AuditTrail"),
    InternalCompany("InternalCompany"),
    Metric("Metric");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The preset dimension whose number equals the given text regardless of case, or null.
     */
    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        if (number == null) {
            return null;
        }
        for (SysDimensionEnum dimension : values()) {
            if (dimension.number.equalsIgnoreCase(number)) {
                return dimension;
            }
        }
        return null;
    }
}
