package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * A user or user group that member permissions are assigned to: id, number, name and whether it is
 * a user group.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    /**
     * Fields are set once; this flag is what separates a user group from a user here.
     */
    private final boolean userGroup;

    public UserInfo(Long id, String number, String name, boolean userGroup) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.userGroup = userGroup;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isUserGroup() {
        return userGroup;
    }
}
