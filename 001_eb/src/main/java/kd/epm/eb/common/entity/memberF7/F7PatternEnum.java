package kd.epm.eb.common.entity.memberF7;

/**
 * How a range F7 picks members: with a range for each member (the default), plain members with no
 * range, or the members of a floating row.
 */
public enum F7PatternEnum {
    /** 成员及范围 */
    RANGE,
    /** 仅成员，无范围 */
    NORANGE,
    /** 浮动行成员 */
    FLOAT
}
