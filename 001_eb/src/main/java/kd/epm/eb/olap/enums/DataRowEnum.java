package kd.epm.eb.olap.enums;

/**
 * The kind of a grid row or column: one read from the cube, or one calculated from an expression.
 */
public enum DataRowEnum {
    DATA(0),
    CUSTOM(1);

    /**
     * A separate code from ordinal(), so reordering the constants leaves it unchanged.
     */
    private final int index;

    DataRowEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
