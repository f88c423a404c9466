package kd.epm.eb.common.orm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The group type of a period variable (fgrouptype of t_eb_periodvariable): year variables are of
 * group type "2" (they stand for a year member, level 2 of the period dimension, e.g. @BaseY).
 */
public enum EbPeriodvariableGroupTypeEnum {

    YEAR("2");

    private final List<String> valueStringList;

    /**
     * One group may own several stored values. The list is unmodifiable, so callers cannot change
     * a constant's values.
     */
    EbPeriodvariableGroupTypeEnum(String... values) {
        this.valueStringList = Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * The stored group type values of this group.
     */
    public List<String> getValueStringList() {
        return valueStringList;
    }
}
