package kd.epm.eb.common.permission.pojo;

/**
 * A user or user group of the permission page's user list, with the index of its row there.
 */
public class UserInfoOnPage extends UserInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; a reordered list needs new objects for the indexes to hold.
     */
    private final int rowIndex;

    public UserInfoOnPage(Long id, String number, String name, boolean userGroup, int rowIndex) {
        super(id, number, name, userGroup);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
