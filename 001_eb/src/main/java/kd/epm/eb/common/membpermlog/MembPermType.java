package kd.epm.eb.common.membpermlog;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * The kind of member permission a log line is about: DAG the data permission assignments
 * (permission group DATA).
 */
public enum MembPermType {

    /**
     * The log's permtype column holds this constant's name, so renaming it splits old lines from
     * new ones.
     */
    DAG(PermGroupEnum.DATA);

    private final PermGroupEnum group;

    MembPermType(PermGroupEnum group) {
        this.group = group;
    }

    public PermGroupEnum getGroup() {
        return group;
    }
}
