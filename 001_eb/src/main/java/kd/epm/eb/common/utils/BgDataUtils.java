package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Rules shared by budget values and the keys budget control groups them by.
 */
public class BgDataUtils {

    /**
     * The dimensions a budget value's key leaves out: budget control reads them from each value (period, change
     * type, version) to pick the values of a control line.
     */
    private static final Set<String> IGN_DIM_NUMBERS;

    static {
        // A LinkedHashSet keeps the listed order for callers that iterate. The unmodifiable
        // wrapper makes adding or removing throw UnsupportedOperationException.
        Set<String> numbers = new LinkedHashSet<>();
        numbers.add(SysDimensionEnum.Year.getNumber());
        numbers.add(SysDimensionEnum.Period.getNumber());
        numbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
        numbers.add(SysDimensionEnum.ChangeType.getNumber());
        numbers.add(SysDimensionEnum.Version.getNumber());
        IGN_DIM_NUMBERS = Collections.unmodifiableSet(numbers);
    }

    private BgDataUtils() {
    }

    /**
     * Returns the shared set itself, not a copy.
     */
    public static Set<String> getIgnDimNumbers() {
        return IGN_DIM_NUMBERS;
    }
}
