package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * The dimensions every dataset of a business model has; some of them have no views to choose.
 */
public enum DataSetPresetDimEnum {

    ACCOUNT(SysDimensionEnum.Account, false),
    /**
     * ENTITY is the only preset dimension with views, so getNotHasViewNumber returns the other
     * eight.
     */
    ENTITY(SysDimensionEnum.Entity, true),
    BUDGETPERIOD(SysDimensionEnum.BudgetPeriod, false),
    VERSION(SysDimensionEnum.Version, false),
    DATATYPE(SysDimensionEnum.DataType, false),
    CURRENCY(SysDimensionEnum.Currency, false),
    CHANGETYPE(SysDimensionEnum.ChangeType, false),
    AUDITTRAIL(SysDimensionEnum.AuditTrail, false),
    METRIC(SysDimensionEnum.Metric, false);

    private final SysDimensionEnum dimension;
    private final boolean hasView;

    DataSetPresetDimEnum(SysDimensionEnum dimension, boolean hasView) {
        this.dimension = dimension;
        this.hasView = hasView;
    }

    public String getNumber() {
        return dimension.getNumber();
    }

    /** The numbers of all the preset dimensions, in a list the caller may change. */
    public static List<String> getAllNumber() {
        // The declaration order is kept: account first, metric last.
        List<String> numbers = new ArrayList<>(values().length);
        for (DataSetPresetDimEnum dim : values()) {
            numbers.add(dim.getNumber());
        }
        return numbers;
    }

    /** The numbers of the preset dimensions but the account, in a list the caller may change. */
    public static List<String> getNumberExcludeAccount() {
        List<String> numbers = getAllNumber();
        // A String argument removes by value, not by position. Only the first equal entry goes.
        numbers.remove(SysDimensionEnum.Account.getNumber());
        return numbers;
    }

    /** The numbers of the preset dimensions that have no views. */
    public static List<String> getNotHasViewNumber() {
        // A new list on each call, in declaration order.
        List<String> numbers = new ArrayList<>(values().length);
        for (DataSetPresetDimEnum dim : values()) {
            if (!dim.hasView) {
                numbers.add(dim.getNumber());
            }
        }
        return numbers;
    }
}
