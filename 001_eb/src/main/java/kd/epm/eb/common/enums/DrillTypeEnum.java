package kd.epm.eb.common.enums;

/**
 * How a row header cell drills: not at all, or the default drill down.
 */
public enum DrillTypeEnum {

    NONE(0),
    DEFAULT(1);

    /**
     * The drill value kept on a row header cell: 0 for none, 1 for default.
     */
    private final int index;

    DrillTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
