package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Scope of a member selection: which members around the chosen one it stands for. The index is
 * the value kept with a picked member (scope / memrange fields); the number is the member function
 * of the rule formulas that selects the same members (e.g. "A01.Children").
 */
public enum RangeEnum {

    /** 仅成员本身 */
    ONLY(10, "Self", "仅成员本身", "RangeEnum_0"),
    /** 直接下级 */
    DIRECTSUB_EXCLUDE(20, "Children", "直接下级", "RangeEnum_1"),
    /** 成员及直接下级 */
    DIRECTSUB(30, "IChildrens", "成员及直接下级", "RangeEnum_2"),
    /** 所有下级 */
    ALL_EXCLUDE(40, "Descendants", "所有下级", "RangeEnum_3"),
    /** 成员及所有下级 */
    ALL(50, "Idescendants", "成员及所有下级", "RangeEnum_4"),
    /** 所有同级（不含本身） */
    PEERS_EXCLUDE(60, "Siblings", "所有同级", "RangeEnum_5"),
    /** 成员及所有同级 */
    PEERS(70, "ISiblings", "成员及所有同级", "RangeEnum_6"),
    /** 所有明细子级 */
    ALL_DETAIL(90, "Leafs", "所有明细子级", "RangeEnum_7"),
    /** 所有明细成员（含本身） */
    ALL_DETAIL_INCLUDE(100, "ILeafs", "所有明细成员（含本身）", "RangeEnum_8"),
    /** 成员及所有非明细子级 */
    ALL_NOTDETAIL(110, "NotLeafs", "成员及所有非明细子级", "RangeEnum_9"),
    /** 所有上级 */
    ANCESTOR_EXCLUDE(120, "Ancestors", "所有上级", "RangeEnum_10"),
    /** 成员及所有上级 */
    ANCESTOR(130, "IAncestors", "成员及所有上级", "RangeEnum_11"),
    /** 同层级成员（不含本身） */
    LEVEL_EXCLUDE(140, "Level", "同层级成员", "RangeEnum_12"),
    /** 成员及同层级成员 */
    LEVEL(150, "ILevel", "成员及同层级成员", "RangeEnum_13");

    /** The scope of index 50: the member and all its descendants. */
    public static final RangeEnum VALUE_50 = ALL;

    /**
     * Indices rise in tens but skip 80, so getRangeByVal(80) returns null. Sort or compare scopes
     * by index, not ordinal().
     */
    private final int index;
    /**
     * The exact formula spelling, such as "IChildrens" or "Idescendants". The lookup ignores case,
     * so "ichildrens" also matches.
     */
    private final String number;
    private final String name;
    private final String resourceId;

    RangeEnum(int index, String number, String name, String resourceId) {
        this.index = index;
        this.number = number;
        this.name = name;
        this.resourceId = resourceId;
    }

    public int getIndex() {
        return index;
    }

    /** The index as the value kept with a member. */
    public int getValue() {
        // Same as getIndex.
        return index;
    }

    public String getIndStr() {
        // The index as text, such as "50" for ALL.
        return String.valueOf(index);
    }

    /** The member function of the rule formulas for this scope. */
    public String getNumber() {
        return number;
    }

    public String getName() {
        // Translated on each call. The Chinese name is the text used before translation.
        return ResManager.loadKDString(name, resourceId, "epm-eb-common");
    }

    /**
     * The scope with the given index, or null when no scope has it.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            // The first scope with the index wins. Indices are unique, so at most one matches.
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }

    /** The scope of the formula member function (case ignored), or null. */
    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum range : values()) {
            // Case ignored: "children" finds DIRECTSUB_EXCLUDE. The constant is on the left, so a
            // null number gives null.
            if (range.number.equalsIgnoreCase(number)) {
                return range;
            }
        }
        return null;
    }
}
