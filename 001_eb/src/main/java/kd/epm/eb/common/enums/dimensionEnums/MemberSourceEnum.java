package kd.epm.eb.common.enums.dimensionEnums;

/**
 * Where a dimension member came from (its "membersource" value).
 */
public enum MemberSourceEnum {

    PRESET("1"),
    ADD("2"),
    SYSTEM_IMPORT("3"),
    ENTITY_ADD("4"),
    ANALYZE_VIEW("5");

    /**
     * The value stored as membersource: a string, not the constant's ordinal.
     */
    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
