package kd.epm.eb.common.enums;

/**
 * Scope of a member selection: which members around the chosen one it stands for.
 */
public enum RangeEnum {

    /** 仅成员本身 */
    ONLY(10);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The scope with the given index, or null when no scope has it.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }
}
