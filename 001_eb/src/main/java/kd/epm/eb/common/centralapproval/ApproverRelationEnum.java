/*
 * The declaration order of these constants is the stored number, so reordering them changes what
 * stored data means.
 */
package kd.epm.eb.common.centralapproval;

/**
 * 审批人与参考人的关系：本人、直接上级、间接上级、同部门、直接下属（存于 relation，按序号 0..4）。
 */
public enum ApproverRelationEnum {
    ONESELF,
    DIRECT_SUPERIOR,
    INDIRECT_SUPERIOR,
    SIDE_WAY,
    DIRECT_SUBORDINATES;

    /**
     * For example, 1 gives DIRECT_SUPERIOR. An index outside 0..4 returns null instead of
     * throwing.
     */
    public static ApproverRelationEnum getByIndex(int index) {
        ApproverRelationEnum[] values = values();
        return index >= 0 && index < values.length ? values[index] : null;
    }
}
