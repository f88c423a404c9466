package kd.epm.eb.common.permission.enums;

/**
 * The two groups of member permissions: data permissions (read, write, ...) and management
 * permissions (manage, give). A permission record belongs to one group.
 */
public enum PermGroupEnum {
    /** 数据权限 */
    DATA("1", "数据"),
    /** 管理权限 */
    MANAGER("2", "管理");

    private final String number;
    private final String name;

    PermGroupEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public static PermGroupEnum getByNumber(String number) {
        for (PermGroupEnum group : values()) {
            // A null or unknown number gives null, since the stored number is the receiver of
            // equals.
            if (group.number.equals(number)) {
                return group;
            }
        }
        return null;
    }
}
