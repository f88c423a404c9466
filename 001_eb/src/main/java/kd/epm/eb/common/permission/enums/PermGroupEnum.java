package kd.epm.eb.common.permission.enums;

/**
 * The two groups of member permissions: data permissions (read, write, ...) and management
 * permissions (manage, give). A permission record belongs to one group.
 */
public enum PermGroupEnum {
    /** 数据权限 */
    DATA("1"),
    /** 管理权限 */
    MANAGER("2");

    private final String number;

    PermGroupEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static PermGroupEnum getByNumber(String number) {
        for (PermGroupEnum group : values()) {
            if (group.number.equals(number)) {
                return group;
            }
        }
        return null;
    }
}
