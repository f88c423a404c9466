package kd.epm.eb.common.enums;

/**
 * The group (outline) state of a row header cell: no group, expanded or collapsed.
 */
public enum GroupNodeTypeEnum {

    NONE(0),
    EXPEND(1),
    COLLAPSE(2);

    /**
     * The group value kept on a row header cell: 0, 1 or 2.
     */
    private final int index;

    GroupNodeTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
