package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 借贷方向：借方 1，贷方 -1（与分录方向一致），无方向 0。
 */
public enum AccountDirectionEnum {

    DEBIT(1),

    CREDIT(-1),

    NONE(0);

    private final int index;

    AccountDirectionEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The direction of the index; null when none has it. */
    public static AccountDirectionEnum getEnum(int index) {
        for (AccountDirectionEnum direction : values()) {
            if (direction.index == index) {
                return direction;
            }
        }
        // Null for any index other than 1, -1 or 0, so callers must check before use.
        return null;
    }

    /** Both are debit or both are credit. */
    public boolean isSameDC(AccountDirectionEnum other) {
        // NONE is never the same direction as anything, not even NONE; a null other gives false.
        return this != NONE && this == other;
    }

    /** One is debit and the other credit. */
    public boolean isOppositeDC(AccountDirectionEnum other) {
        // False when either side is NONE or other is null.
        return this != NONE && other != null && other != NONE && this != other;
    }
}
